/*
 * Base type for incoming messages: fromJson reads only type, and each subclass parses the whole
 * string again in its own fromJson, setting type the same way.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天服务器发来的消息，type 决定其余的内容
 */
public class MessageIn {
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public static MessageIn fromJson(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		MessageIn in = new MessageIn();
		in.setType(json.optString("type"));
		return in;
	}
}
