/*
 * Collects key/value pairs into one JSON object; json turns it into the compact text for the
 * server, and putting a key again replaces its value.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发往聊天服务器的消息：一个 JSON 对象
 */
public class MessageOut {
	private JSONObject mJson = new JSONObject();

	public void put(String key, Object value) {
		try {
			mJson.put(key, value);
		} catch (JSONException e) {
			// 键为空或数值非法时忽略
		}
	}

	public static String json(MessageOut out) {
		return out.mJson.toString();
	}
}
