/*
 * Chat screen for one single or group conversation. onCreate derives two ids from the intent
 * bundle: mBuddyId, the key used in the message and thread tables and as the send target, and
 * mChatId, the numeric id given to ChatService. While the screen is resumed, a ContentObserver on
 * MessageTable re-queries the conversation and zeroes its unread count on every change. Sends go
 * through IMClient and are also inserted locally, and that insert fires the observer and refreshes
 * the list. onPause reports -99 to the service and unregisters the observer.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gauss.speex.recorder.SpeexPlayer;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FileUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.lib.util.LogUtils;

import info.emm.messenger.ChatManager;
import info.emm.messenger.IMClient;
import info.emm.messenger.MQ.MessageBody;
import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.imageMessageBody;
import info.emm.messenger.MQ.textMessageBody;
import info.emm.messenger.MQ.voiceMessageBody;
import info.emm.messenger.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * 聊天页面。Intent 的 "data" Bundle：chatid（单聊为联系人 id，群聊为 "1034" + 群号）、
 * chattype（0 单聊，1 群聊）、name（标题）。
 * 消息来自 Ws 的 MessageTable（收到的由 chat.MessageListener 和 ChatService 写入），文字、相册的图片和按住录的语音通过 IMClient 发出。
 * 打开时告诉 ChatService 当前会话（不通知、不计未读），离开时 -99。群聊的标题栏“成员”打开群成员页。
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/** 单聊为对方帐号 "1034_<id>"，群聊为 "1034<群号>"，与会话列表的 buddy_id 相同 */
	private String mBuddyId;
	/**
	 * 0 is a single chat and 1 is a group chat; the value picks the id format, the SDK chat type
	 * and whether the members button shows.
	 */
	private int mChatType;
	/** ChatService 的会话号：单聊为对方 id，群聊为群号 */
	private long mChatId;

	/** 选图片的请求码 */
	private static final int REQUEST_PICTURE = 2;

	private ListView mListView;
	private EditText mInput;
	private MessageAdapter mAdapter;
	private DiscussVoiceButton mVoice;
	/**
	 * The time of ACTION_DOWN, used to work out the voice length when the finger lifts.
	 */
	private long mRecordStart;
	/**
	 * Only one voice plays at a time: play() ends the previous player before starting another, and
	 * onDestroy ends the last one.
	 */
	private SpeexPlayer mPlayer;

	/**
	 * The Handler is created during field initialisation on the UI thread, so onChange and
	 * refresh() run on the main thread.
	 */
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
		// Single-chat ids may arrive with or without the "1034_" prefix, and this makes mBuddyId
		// always carry it. For example, chatid "57" becomes "1034_57", while "1034_57" is kept as
		// it is.
		if (mChatType == 0 && !chatId.startsWith("1034_")) {
			mBuddyId = "1034_" + chatId;
		} else {
			mBuddyId = chatId;
		}
		// Strips the prefix to get the numeric id: "1034_57" gives 57 for a single chat, and a
		// group id "10348802" gives 8802 after dropping four characters. A group chatid must
		// therefore already start with those four characters. A non-numeric remainder throws
		// NumberFormatException here.
		mChatId = Long.parseLong(mBuddyId.substring(mChatType == 0 ? "1034_".length() : "1034".length()));
		if (mChatType == 1) {
			// 群会话：订阅群消息
			ChatManager.getInstance().getConversation(mBuddyId, VYMessage.ChatType.CHATTYPE_GROUP);
		}
		LogUtils.d("ChatActivity, buddyId=" + mBuddyId + " chattype=" + mChatType);

		((TextView) findViewById(R.id.chat_title)).setText(data.getString("name"));
		mListView = (ListView) findViewById(R.id.chat_list);
		mInput = (EditText) findViewById(R.id.chat_input);
		findViewById(R.id.chat_send).setOnClickListener(this);
		findViewById(R.id.chat_picture).setOnClickListener(this);
		if (mChatType == 1) {
			findViewById(R.id.chat_members).setVisibility(View.VISIBLE);
			findViewById(R.id.chat_members).setOnClickListener(this);
		}
		mVoice = new DiscussVoiceButton((Button) findViewById(R.id.chat_record), "chat_");
		findViewById(R.id.chat_record).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 按下开始录音，松开停止并发出
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mRecordStart = System.currentTimeMillis();
					mVoice.toggle();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The DOWN toggle started recording, and this toggle stops it and returns the
					// file. The length is rounded to the nearest second with a minimum of 1: a
					// 1600 ms press gives (1600+500)/1000 = 2 s, and a 300 ms press gives 0, which
					// is raised to 1.
					sendVoice(mVoice.toggle(), (int) Math.max(1, (System.currentTimeMillis() - mRecordStart + 500) / 1000));
				}
				// Consuming every event keeps the button from also handling the touch as a click.
				return true;
			}
		});
		mAdapter = new MessageAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	/** 显示时本会话的消息即为已读 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set in onResume and undone in onPause, so the service treats this conversation as active
		// only while it is visible. refresh() right after picks up messages that arrived while the
		// screen was paused.
		setActiveBuddy(mChatId);
		// With notifyForDescendants set to true, changes reported on any row URI under the table
		// also trigger refresh().
		getContentResolver().registerContentObserver(Ws.MessageTable.CONTENT_URI, true, mObserver);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		setActiveBuddy(-99);
		getContentResolver().unregisterContentObserver(mObserver);
	}

	/** ChatService 不为打开的会话发通知，收到的消息即为已读；-99 为离开 */
	private void setActiveBuddy(final long buddyId) {
		// The call waits until the chat service is bound. mChatType goes along with the id because
		// the same number can mean a contact or a group. A RemoteException is only printed.
		mApp.callWhenServiceConnected(new Runnable() {
			public void run() {
				try {
					mApp.getChatService().setActiveBuddyId(buddyId, mChatType);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// changeCursor(null) closes the last query's cursor, and stopping the recorder keeps it
		// from running after the screen is gone.
		mAdapter.changeCursor(null);
		mVoice.stop();
		if (mPlayer != null) {
			mPlayer.endPlay();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_send) {
			sendText();
		} else if (v.getId() == R.id.chat_picture) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICTURE);
		} else if (v.getId() == R.id.chat_members) {
			openMembers();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without a content Uri are ignored.
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			sendPicture(data.getData());
		}
	}

	/** 临时群（type 1）的成员来自服务器（from 5），可改群名；班级群的成员按老师、家长列出 */
	private void openMembers() {
		// Looks the group up in the local data source for the default account. When it is missing,
		// the class-group members screen opens with the chat title from the intent bundle.
		ClazzWorkContactGroup group = mDataSource.getContactGroupById(mApp.getDefaultAccount().getLoginname(), mChatId);
		boolean temp = group != null && group.type == 1;
		Intent intent = new Intent(this, temp ? ContactsGroupMembersActivity.class : ChatGroupMemActivity.class);
		intent.putExtra("groupid", mChatId);
		intent.putExtra("clazzname", group != null ? group.group_name : getIntent().getBundleExtra("data").getString("name"));
		intent.putExtra("from", temp ? 5 : 0);
		startActivity(intent);
	}

	/** 本会话的消息，按时间先后 */
	private void refresh() {
		AccountData account = mApp.getDefaultAccount();
		if (account == null) {
			return;
		}
		// Rows with an empty body are filtered out; ascending sent_time puts the newest message at
		// the bottom.
		Cursor cursor = getContentResolver().query(Ws.MessageTable.CONTENT_URI, null,
				"account_name=? and buddy_id=? and chat_type=? and body<>''",
				new String[] { account.getLoginname(), mBuddyId, String.valueOf(mChatType) }, "sent_time ASC");
		// changeCursor closes the previous cursor, so repeated refreshes do not pile up open
		// cursors.
		mAdapter.changeCursor(cursor);

		// 打开的会话没有未读消息
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		// With the unread_count>0 condition, the update touches no rows once the conversation is
		// already read.
		getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv,
				"account_name=? and buddy_id=? and chat_type=? and unread_count>0",
				new String[] { account.getLoginname(), mBuddyId, String.valueOf(mChatType) });
	}

	private void sendText() {
		String text = mInput.getText().toString().trim();
		// Empty or whitespace-only input sends nothing. The box is cleared only when send()
		// succeeds, and send() fails only when no account is logged in.
		if (text.length() > 0 && send(VYMessage.Type.TEXT, new textMessageBody(text), 1, text)) {
			mInput.setText("");
		}
	}

	/** 相册的图片先存进图片目录，SDK 上传后发出 */
	private void sendPicture(Uri uri) {
		// The picked content Uri is copied into a timestamped file in the image directory, which
		// gives the SDK a local path and the stored row a file Uri to display. If the copy fails,
		// nothing is sent.
		File file = new File(mApp.getWorkspaceImage(), "chat_" + System.currentTimeMillis() + ".jpg");
		try {
			ImageUtils.savePictoFile(uri, file.getAbsolutePath());
		} catch (IOException e) {
			LogUtils.e("ChatActivity, picture not saved", e);
			return;
		}
		imageMessageBody body = new imageMessageBody();
		body.setFileName(file.getName());
		body.setLocalUrl(file.getAbsolutePath());
		body.setFileSize(file.length());
		send(VYMessage.Type.IMAGE, body, 3, Uri.fromFile(file).toString());
	}

	/** SDK 的语音文件在它的目录里 */
	private void sendVoice(File voice, int seconds) {
		// The recording is copied under the same name into the SDK's system directory. The body is
		// given only the file name, and getFullPath is read after the copy.
		Utilities.BytesWriteToFile(Utilities.getSystemDir().getAbsolutePath(), voice.getName(),
				Utilities.readFileBytesPath(voice.getAbsolutePath()));
		voiceMessageBody body = new voiceMessageBody();
		body.setFileName(voice.getName());
		body.setDuration(seconds);
		// The stored body is "seconds,path", for example a 3-second clip gives "3," followed by
		// the full path; bindView splits it at the first comma.
		send(VYMessage.Type.VOICE, body, 2, seconds + "," + body.getFullPath());
	}

	/** 通过 IMClient 发出，并记进本会话（type 1 文字、2 语音、3 图片） */
	private boolean send(VYMessage.Type msgType, MessageBody content, int type, String text) {
		AccountData account = mApp.getDefaultAccount();
		if (account == null) {
			return false;
		}
		VYMessage msg = VYMessage.createSendMessage(msgType);
		msg.setChatType(mChatType == 1 ? VYMessage.ChatType.CHATTYPE_GROUP : VYMessage.ChatType.CHATTYPE_SINGLE);
		msg.setTo(mBuddyId);
		msg.addBody(content);
		IMClient.getInstance().SendMessage(msg);

		ContentValues cv = new ContentValues();
		cv.put("account_name", account.getLoginname());
		cv.put("buddy_id", mBuddyId);
		cv.put("sender_id", account.getUserId());
		cv.put("body", text);
		cv.put("type", type);
		cv.put("is_inbound", 0);
		cv.put("sent_time", msg.getMsgTime());
		cv.put("received_time", msg.getMsgTime());
		cv.put("chat_type", mChatType);
		// thread_type 5 and outbound_status 0 are written as fixed values on every sent row.
		cv.put("thread_type", 5);
		cv.put("outbound_status", 0);
		getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
		return true;
	}

	/** 播放语音（ChatService 收到的已下载到语音目录），放完前喇叭显示播放中 */
	private void play(final ImageView voice, String path, final boolean inbound) {
		// A remote voice URL maps to the file in the voice directory named after the decoded URL's
		// last path part, so an address ending in "chat_1.spx" plays voice-dir/chat_1.spx. Local
		// paths are played as they are.
		if (path.startsWith("http")) {
			path = new File(mApp.getWorkspaceVoice(), FileUtils.getFileNameWithExtension(URLDecoder.decode(path))).getAbsolutePath();
		}
		if (mPlayer != null) {
			mPlayer.endPlay();
		}
		// The final local copy lets the watcher thread keep polling this player even after mPlayer
		// is replaced by a newer one.
		final SpeexPlayer player = mPlayer = new SpeexPlayer(path);
		player.startPlay();
		voice.setImageResource(inbound ? R.drawable.chat_in_voice_playing_f1 : R.drawable.chat_out_voice_playing_f1);
		// Polls every 100 ms off the UI thread until playback ends, then switches the icon back to
		// the idle frame on the UI thread.
		new Thread() {
			public void run() {
				while (player.isAlive()) {
					SystemClock.sleep(100);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						voice.setImageResource(inbound ? R.drawable.chat_in_voice_playing_f3 : R.drawable.chat_out_voice_playing_f3);
					}
				});
			}
		}.start();
	}

	/** 一行一条消息：收到的靠左，发出的靠右；图片显示出来，语音点喇叭播放 */
	private class MessageAdapter extends CursorAdapter {

		MessageAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The row's type picks its view. Type 2 is voice, with the text showing the seconds
			// plus a quote mark. Type 3 is a picture, with the text hidden. Any other type is
			// plain text.
			final boolean inbound = cursor.getInt(cursor.getColumnIndexOrThrow("is_inbound")) == 1;
			int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
			String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
			TextView text = (TextView) view.findViewById(R.id.chat_item_text);
			ImageView voice = (ImageView) view.findViewById(R.id.chat_item_voice);
			ImageView picture = (ImageView) view.findViewById(R.id.chat_item_picture);
			text.setVisibility(type == 3 ? View.GONE : View.VISIBLE);
			voice.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
			picture.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
			if (type == 2) {
				// "秒数,文件或地址"
				final String path = body.substring(body.indexOf(',') + 1);
				text.setText(body.substring(0, body.indexOf(',')) + "\"");
				voice.setImageResource(inbound ? R.drawable.chat_in_voice_playing_f3 : R.drawable.chat_out_voice_playing_f3);
				voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						play((ImageView) v, path, inbound);
					}
				});
			} else if (type == 3) {
				ImageUtils.displayWebImage(body, picture);
			} else {
				text.setText(body);
			}
			text.setBackgroundColor(context.getResources().getColor(
					inbound ? R.color.chat_inbound_bg : R.color.chat_outbound_bg));
			((LinearLayout) view).setGravity(inbound ? Gravity.LEFT : Gravity.RIGHT);
		}
	}
}
