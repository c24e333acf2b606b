/*
 * Serializable bean for a resource entry with an id, image URL, action and monitor parameter,
 * which can hold child entries of its own type.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;
import java.util.List;

public class NewResource implements Serializable {
	private static final long serialVersionUID = -3808518198062783192L;
	private String id;
	private String imgURL;
	private String action;// 跳转动作
	private String monitorParam; // 统计参数
	/**
	 * Children are NewResource too, so entries can nest to any depth; the list is null until
	 * setList is called and is stored without copying.
	 */
	private List<NewResource> list;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMonitorParam() {
		return monitorParam;
	}

	public void setMonitorParam(String monitorParam) {
		this.monitorParam = monitorParam;
	}

	public List<NewResource> getList() {
		return list;
	}

	public void setList(List<NewResource> list) {
		this.list = list;
	}

}
