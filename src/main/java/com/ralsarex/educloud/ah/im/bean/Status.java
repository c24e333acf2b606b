/*
 * Parses a "status" message naming one contact's id and its new status; missing fields read as 0.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * type "status"：某个联系人（id）上线或下线（status）
 */
public class Status extends MessageIn {
	private long id;
	private int status;

	public long getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public static Status fromJson(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		Status s = new Status();
		s.setType(json.optString("type"));
		s.id = json.optLong("id");
		s.status = json.optInt("status");
		return s;
	}
}
