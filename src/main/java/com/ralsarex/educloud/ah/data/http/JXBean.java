/*
 * Holds one home–school message read from a server JSON array, exposed only through getters.
 * parseFromJson builds one bean per object in the array, in order, filling each field from the key
 * of the same name and putting a caller's prefix before the content.
 */
package com.ralsarex.educloud.ah.data.http;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 家校互动消息（通知、作业、评语、成绩、回复）列表中的一条
 *
 * JSON keys: id, smsMessageType, recvTime (yyyy-MM-dd HH:mm:ss), messageContent, sendUserId, sendUserName,
 * recvUserName.
 */
public class JXBean implements Serializable {
	/**
	 * Keep this value fixed, because changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5072204934641127615L;

	private long id;
	private String smsMessageType;
	private String recvTime;
	private String messageContent;
	private long sendUserId;
	private String sendUserName;
	private String recvUserName;

	/**
	 * prefix 接在消息内容之前（可为空串）；空数组或 null 得到空列表
	 */
	public static List<JXBean> parseFromJson(JSONArray array, String prefix) {
		List<JXBean> list = new ArrayList<JXBean>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject gives null for entries that are not objects, so those entries are
			// skipped and the list can be shorter than the array.
			JSONObject json = array.optJSONObject(i);
			if (json == null) {
				continue;
			}
			JXBean bean = new JXBean();
			// Missing keys fall back to the opt defaults: 0 for the longs and an empty string for
			// the strings.
			bean.id = json.optLong("id");
			bean.smsMessageType = json.optString("smsMessageType");
			bean.recvTime = json.optString("recvTime");
			// Plain concatenation: prefix "A: " with content "hi" gives "A: hi", and a null prefix
			// would give "nullhi".
			bean.messageContent = prefix + json.optString("messageContent");
			bean.sendUserId = json.optLong("sendUserId");
			bean.sendUserName = json.optString("sendUserName");
			bean.recvUserName = json.optString("recvUserName");
			list.add(bean);
		}
		return list;
	}

	public long getId() {
		return id;
	}

	public String getSmsMessageType() {
		return smsMessageType;
	}

	public String getRecvTime() {
		return recvTime;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public long getSendUserId() {
		return sendUserId;
	}

	public String getSendUserName() {
		return sendUserName;
	}

	public String getRecvUserName() {
		return recvUserName;
	}
}
