package com.ralsarex.educloud.ah.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.lib.util.LogUtils;

import info.emm.messenger.ChatManager;
import info.emm.messenger.IMClient;
import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.textMessageBody;

/**
 * 聊天页面。Intent 的 "data" Bundle：chatid（单聊为联系人 id，群聊为 "1034" + 群号）、
 * chattype（0 单聊，1 群聊）、name（标题）。
 * 消息来自 Ws 的 MessageTable（收到的由 chat.MessageListener 写入），文字通过 IMClient 发出。
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/** 单聊为对方帐号 "1034_<id>"，群聊为 "1034<群号>"，与会话列表的 buddy_id 相同 */
	private String mBuddyId;
	private int mChatType;

	private ListView mListView;
	private EditText mInput;
	private MessageAdapter mAdapter;

	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Bundle data = getIntent().getBundleExtra("data");
		String chatId = data.getString("chatid");
		mChatType = data.getInt("chattype");
		if (mChatType == 0 && !chatId.startsWith("1034_")) {
			mBuddyId = "1034_" + chatId;
		} else {
			mBuddyId = chatId;
		}
		if (mChatType == 1) {
			// 群会话：订阅群消息
			ChatManager.getInstance().getConversation(mBuddyId, VYMessage.ChatType.CHATTYPE_GROUP);
		}
		LogUtils.d("ChatActivity, buddyId=" + mBuddyId + " chattype=" + mChatType);

		((TextView) findViewById(R.id.chat_title)).setText(data.getString("name"));
		mListView = (ListView) findViewById(R.id.chat_list);
		mInput = (EditText) findViewById(R.id.chat_input);
		findViewById(R.id.chat_send).setOnClickListener(this);
		mAdapter = new MessageAdapter(this);
		mListView.setAdapter(mAdapter);

		getContentResolver().registerContentObserver(Ws.MessageTable.CONTENT_URI, true, mObserver);
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
		mAdapter.changeCursor(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_send) {
			sendText();
		}
	}

	/** 本会话的消息，按时间先后 */
	private void refresh() {
		AccountData account = mApp.getDefaultAccount();
		if (account == null) {
			return;
		}
		Cursor cursor = getContentResolver().query(Ws.MessageTable.CONTENT_URI, null,
				"account_name=? and buddy_id=? and chat_type=?",
				new String[] { account.getLoginname(), mBuddyId, String.valueOf(mChatType) }, "sent_time ASC");
		mAdapter.changeCursor(cursor);

		// 打开的会话没有未读消息
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv,
				"account_name=? and buddy_id=? and chat_type=? and unread_count>0",
				new String[] { account.getLoginname(), mBuddyId, String.valueOf(mChatType) });
	}

	private void sendText() {
		String text = mInput.getText().toString().trim();
		AccountData account = mApp.getDefaultAccount();
		if (text.length() == 0 || account == null) {
			return;
		}
		VYMessage msg = VYMessage.createSendMessage(VYMessage.Type.TEXT);
		msg.setChatType(mChatType == 1 ? VYMessage.ChatType.CHATTYPE_GROUP : VYMessage.ChatType.CHATTYPE_SINGLE);
		msg.setTo(mBuddyId);
		msg.addBody(new textMessageBody(text));
		IMClient.getInstance().SendMessage(msg);

		ContentValues cv = new ContentValues();
		cv.put("account_name", account.getLoginname());
		cv.put("buddy_id", mBuddyId);
		cv.put("sender_id", account.getUserId());
		cv.put("body", text);
		cv.put("type", 1);
		cv.put("is_inbound", 0);
		cv.put("sent_time", msg.getMsgTime());
		cv.put("received_time", msg.getMsgTime());
		cv.put("chat_type", mChatType);
		cv.put("thread_type", 5);
		cv.put("outbound_status", 0);
		getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
		mInput.setText("");
	}

	/** 一行一条消息：收到的靠左，发出的靠右 */
	private static class MessageAdapter extends CursorAdapter {

		MessageAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			boolean inbound = cursor.getInt(cursor.getColumnIndexOrThrow("is_inbound")) == 1;
			int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
			TextView text = (TextView) view.findViewById(R.id.chat_item_text);
			if (type == 2) {
				text.setText(R.string.audio);
			} else if (type == 3) {
				text.setText(R.string.pic);
			} else {
				text.setText(cursor.getString(cursor.getColumnIndexOrThrow("body")));
			}
			text.setBackgroundColor(context.getResources().getColor(
					inbound ? R.color.chat_inbound_bg : R.color.chat_outbound_bg));
			((LinearLayout) view).setGravity(inbound ? Gravity.LEFT : Gravity.RIGHT);
		}
	}
}
