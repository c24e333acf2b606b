/*
 * Parses a "message" push into its sender, content, content type, send time and group id; only
 * malformed JSON throws.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * type "message"：from {id, name}、content、content_type（txt / picture / audio / homework / notice）、
 * timestamp（毫秒）、group_id（单聊为 0 或 -1）
 */
public class NewMessage extends MessageIn {
	/**
	 * Never null: when the message has no "from" object, the id stays 0 and the name null.
	 */
	private From from = new From();
	private String content;
	private String contentType;
	private long timestamp;
	private long groupId;

	public static class From {
		private long id;
		private String name;

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public From getFrom() {
		return from;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getGroupId() {
		return groupId;
	}

	public static NewMessage fromJson(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		NewMessage msg = new NewMessage();
		msg.setType(json.optString("type"));
		JSONObject from = json.optJSONObject("from");
		if (from != null) {
			msg.from.id = from.optLong("id");
			msg.from.name = from.optString("name");
		}
		msg.content = json.optString("content");
		msg.contentType = json.optString("content_type");
		msg.timestamp = json.optLong("timestamp");
		// A missing group_id reads as -1 rather than optLong's usual 0; missing content,
		// content_type and timestamp give "", "" and 0.
		msg.groupId = json.optLong("group_id", -1);
		return msg;
	}
}
