/*
 * Reads the data object of a message-detail reply into five strings exposed by getters.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONObject;

/**
 * 一条家校消息的详情（getMessageDetail 应答的 data）
 *
 * JSON keys: msgContent, sendTime (yyyy-MM-dd HH:mm:ss), sendName, recvName, sendPhone.
 */
public class WorkNoticeDetail {
	private String msgContent;
	private String sendTime;
	private String sendName;
	private String recvName;
	private String sendPhone;

	public static WorkNoticeDetail parseJSON(JSONObject response) {
		WorkNoticeDetail detail = new WorkNoticeDetail();
		JSONObject data = response.optJSONObject("data");
		// A missing or non-object data value falls back to an empty object, so every field becomes
		// "" rather than null.
		if (data == null) {
			data = new JSONObject();
		}
		detail.msgContent = data.optString("msgContent");
		detail.sendTime = data.optString("sendTime");
		detail.sendName = data.optString("sendName");
		detail.recvName = data.optString("recvName");
		detail.sendPhone = data.optString("sendPhone");
		return detail;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getSendTime() {
		return sendTime;
	}

	public String getSendName() {
		return sendName;
	}

	public String getRecvName() {
		return recvName;
	}

	public String getSendPhone() {
		return sendPhone;
	}
}
