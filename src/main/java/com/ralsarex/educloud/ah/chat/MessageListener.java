/*
 * Turns each incoming chat message into a MessageTable row and then broadcasts
 * ACTION_THREAD_CHANGED. Text, voice and image messages are stored; other kinds are skipped. The
 * listener is a single shared instance, and init must be called with a context before it can store
 * anything.
 */
package com.ralsarex.educloud.ah.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.lib.util.LogUtils;

import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.imageMessageBody;
import info.emm.messenger.MQ.textMessageBody;
import info.emm.messenger.MQ.voiceMessageBody;
import info.emm.messenger.VYEventListener;

/**
 * 即时通讯消息：收到的消息写入 Ws 的 MessageTable（同时更新会话 ThreadTable），
 * 然后发送会话列表变化的广播。
 * 单聊的 buddy_id 是对方帐号（"1034_<id>"），群聊的是群号（"1034<群id>"），与 ChatListItem 一致。
 */
public class MessageListener implements VYEventListener {

	public static final String ACTION_THREAD_CHANGED = "com.ralsarex.educloud.ah.threadtable.changed";

	private static MessageListener sInstance;

	private Context mContext;

	/**
	 * Synchronized, so two threads calling at once cannot create two instances.
	 */
	public static synchronized MessageListener getInstance() {
		if (sInstance == null) {
			sInstance = new MessageListener();
		}
		return sInstance;
	}

	/**
	 * Must run before messages arrive, since onMessageArrival drops them while the context is
	 * null. It keeps the application context, so the singleton never holds an Activity.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void onMessageArrival(VYMessage message) {
		AccountData account = BaseApplication.getInstance().getDefaultAccount();
		if (mContext == null || account == null) {
			LogUtils.e("MessageListener, not ready, message dropped");
			return;
		}
		// The stored type is 1 for text, 2 for voice and 3 for image. For example, a 12-second
		// voice clip at path p is stored as the body "12,p".
		int type;
		String body;
		switch (message.getType()) {
		case TEXT:
			type = 1;
			body = ((textMessageBody) message.getBody()).getMessage();
			break;
		case VOICE:
			// 语音："秒数,文件路径"
			voiceMessageBody voice = (voiceMessageBody) message.getBody();
			type = 2;
			body = voice.getDuration() + "," + voice.getFullPath();
			break;
		case IMAGE:
			type = 3;
			body = ((imageMessageBody) message.getBody()).getRemoteUrl();
			break;
		default:
			// 命令和文件消息不进会话列表
			LogUtils.i("MessageListener, skip message type " + message.getType());
			return;
		}

		boolean group = message.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP;
		ContentValues cv = new ContentValues();
		cv.put("account_name", account.getLoginname());
		// A group message is filed under its target group and a single chat under its sender.
		// Every message of one group therefore lands in one conversation, whoever sent it.
		cv.put("buddy_id", group ? message.getTo() : message.getFrom());
		cv.put("sender_id", userId(message.getFrom()));
		cv.put("body", body == null ? "" : body);
		cv.put("type", type);
		cv.put("is_inbound", 1);
		cv.put("sent_time", message.getMsgTime());
		cv.put("received_time", System.currentTimeMillis());
		cv.put("chat_type", group ? 1 : 0);
		cv.put("thread_type", 5);
		cv.put("outbound_status", 1);
		// The insert comes before the broadcast, so a receiver that reloads the list already sees
		// the new row.
		mContext.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
		mContext.sendBroadcast(new Intent(ACTION_THREAD_CHANGED));
	}

	@Override
	public void onSendMessageResponse(VYMessage message) {
		LogUtils.i("MessageListener, sent " + message.getMsgId());
	}

	/** "1034_57" → 57，无法解析时为 0 */
	private static long userId(String account) {
		if (account == null) {
			return 0;
		}
		try {
			// Without an underscore, indexOf gives -1 and the whole string is parsed: "57" gives
			// 57, while "abc" falls back to 0.
			return Long.parseLong(account.substring(account.indexOf('_') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
