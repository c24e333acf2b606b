/*
 * Builds the JSON text of an outgoing picture or audio message, sent either to one buddy or to a
 * group.
 */
package com.ralsarex.educloud.ah.im.bean;

/**
 * 发送一条消息：单聊 to = 对方 id，群聊 group_id = 群号；content_type 与 NewMessage 相同
 */
public class SendAction extends Action {

	public SendAction(long to, long groupId, String contentType, String content) {
		put(KEY_ACTION, VALUE_SEND);
		// A non-zero groupId wins and "to" is left out: sendPicture(42, url) passes groupId 0 and
		// writes "to":42, while sendPictureToGroup(7, url) writes "group_id":7.
		if (groupId != 0) {
			put("group_id", groupId);
		} else {
			put("to", to);
		}
		put("content_type", contentType);
		put("content", content);
	}

	public static String sendPicture(long buddyId, String url) {
		return json(new SendAction(buddyId, 0, "picture", url));
	}

	public static String sendPictureToGroup(long groupId, String url) {
		return json(new SendAction(0, groupId, "picture", url));
	}

	/** content = "秒数,地址" */
	public static String sendAudio(long buddyId, String content) {
		return json(new SendAction(buddyId, 0, "audio", content));
	}

	public static String sendAudioToGroup(long groupId, String content) {
		return json(new SendAction(0, groupId, "audio", content));
	}
}
