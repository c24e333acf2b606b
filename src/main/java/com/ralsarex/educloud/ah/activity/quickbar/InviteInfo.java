/*
 * A Serializable value object for one invited or selected contact, with its user id, user type and
 * name. Its fixed serialVersionUID keeps serialized copies readable while the fields stay
 * compatible.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import java.io.Serializable;

/**
 * 一个被邀请（或被选入群组）的联系人：用户 id、用户类型（1 家长，2 老师）和名字
 */
public class InviteInfo implements Serializable {
	private static final long serialVersionUID = -3370218846013652211L;

	private String userid;
	private int usertype;
	private String name;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
