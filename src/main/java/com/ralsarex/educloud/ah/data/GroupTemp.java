/*
 * Holds a user-made chat group's id and name, read from JSON and changeable through setters.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONObject;

/**
 * A temporary (user-made) chat group.
 */
public class GroupTemp {

	private long groupid;

	private String groupname;

	/** Reads {groupid, groupname}. */
	public static GroupTemp parseFromJson(JSONObject json) {
		GroupTemp group = new GroupTemp();
		// Missing keys give id 0 and name "".
		group.groupid = json.optLong("groupid");
		group.groupname = json.optString("groupname");
		return group;
	}

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
}
