/*
 * Keeps one chat WebSocket session alive inside a background Android service. It stores incoming
 * contacts and messages through the Ws content provider, posts notifications, and exposes a binder
 * for login, sending text and uploading pictures or voice clips. A single-thread scheduler checks
 * every ten seconds whether the socket is open, authenticated and recently heard from, and opens a
 * new session if not. Socket callbacks are forwarded as Handler messages, so parsing, database
 * writes and notifications all run on the service's main thread. The login frame goes out when the
 * socket opens, and the server's "auth-success" reply sets the shared ready flag that the watchdog
 * and the binder read.
 */
package com.ralsarex.educloud.ah.im.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.NewsListActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.http.ParamItem;
import com.ralsarex.educloud.ah.http.WDJsonObjectMultipartRequest;
import com.ralsarex.educloud.ah.im.FileHelper;
import com.ralsarex.educloud.ah.im.IUploadFileListener;
import com.ralsarex.educloud.ah.im.MyWebSocketClient;
import com.ralsarex.educloud.ah.im.bean.AuthError;
import com.ralsarex.educloud.ah.im.bean.Contact;
import com.ralsarex.educloud.ah.im.bean.FriendList;
import com.ralsarex.educloud.ah.im.bean.LoginAction;
import com.ralsarex.educloud.ah.im.bean.MessageIn;
import com.ralsarex.educloud.ah.im.bean.MessageOut;
import com.ralsarex.educloud.ah.im.bean.NewMessage;
import com.ralsarex.educloud.ah.im.bean.NoticeMessage;
import com.ralsarex.educloud.ah.im.bean.SendAction;
import com.ralsarex.educloud.ah.im.bean.Status;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.lib.util.LogUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service {

	/**
	 * Also used as the Volley request tag for every attachment upload queued by the binder.
	 */
	private static final String TAG = ChatService.class.getSimpleName();
	private BaseApplication mApp;// 检查network
	public ContentResolver contentResolver;
	public AccountData account;
	public Cursor mThreadsCursor;
	private ConnectivityManager mCm;
	private NotificationManager mNm;
	/**
	 * Time of the last notification allowed to play sound or vibration; any notification within
	 * two seconds of it only flashes the light.
	 */
	private long lastReveMsgTime = 0;

	/**
	 * Sent back whenever the server sends a frame of type "hb", so the server sees the client
	 * answering.
	 */
	private static final String HB = "{\"action\":\"hb\"}";
	/**
	 * Period of the watchdog in seconds; the first run comes one second after onCreate.
	 */
	private static final long HB_PERIOD = 10; // 秒
	/**
	 * Static, so it is shared by every instance in the process. Only an "auth-success" frame sets
	 * it; a new login, a new session, a close or an error clears it.
	 */
	private static boolean ready = false;
	/**
	 * Refreshed on every incoming frame of any type; the watchdog treats a gap longer than
	 * MAX_DELAY_TIME as a dead session even while the socket still reports OPEN.
	 */
	private long ready_time = 0; // 最后，心跳响应时间

	/**
	 * Set by the binder's login call; getIMtoken falls back to the application's class token while
	 * this is null or empty.
	 */
	private String m_token;

	// 超过16分钟没有收到IM的信息 认为异常
	private final long MAX_DELAY_TIME = 16 * 60 * 1000; // 毫秒

	/**
	 * Replaced on every new session; the previous client is closed and has its listener removed
	 * first.
	 */
	private MyWebSocketClient mWSClient;
	// the system property educloud.chat.url points it elsewhere (runs and tests on one machine)
	private String mWebSocketUrl = System.getProperty("educloud.chat.url", "ws://203.0.113.10:8010/im");
	/**
	 * Last active network seen, kept so the connectivity receiver can tell a real change from a
	 * repeated broadcast.
	 */
	private NetworkInfo mNetworkInfo;

	/**
	 * Handles no message types of its own; it exists to be handed to FileHelper for voice
	 * downloads.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	/**
	 * Runs mWorker. Once shut down by onDestroy or logout, nothing reconnects the socket any more.
	 */
	private ScheduledExecutorService mPoolExecutor = Executors
			.newSingleThreadScheduledExecutor();
	private FileHelper fileHelper;

	/**
	 * initIntent must run before any chat notification, because notifyNewMessage wraps chatIntent
	 * without checking it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		LogUtils.d("onCreate");
		mApp = BaseApplication.getInstance();
		initIntent();

		contentResolver = mApp.getContentResolver();
		account = mApp.mCurAccount;
		mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mCm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mNetworkInfo = mCm.getActiveNetworkInfo();

		// No client exists yet, so the first run, one second from now, always calls reconnect and
		// opens the first session.
		mPoolExecutor.scheduleAtFixedRate(mWorker, 1, HB_PERIOD,
				TimeUnit.SECONDS);

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);

		// Seeds the age check; ready is still false here, so it does not stop the first reconnect.
		ready_time = System.currentTimeMillis(); // 初始化给个时间
		fileHelper = new FileHelper(mhandler);
	}

	/**
	 * Returns early only when all three hold: the socket is OPEN, the server has confirmed auth,
	 * and the last frame is at most 16 minutes old. Example: socket open and authed but last frame
	 * 17 minutes ago gives 1,020,000 ms > 960,000 ms, so it reconnects. It runs on the scheduler
	 * thread and reaches the synchronized newChatSession.
	 */
	private Runnable mWorker = new Runnable() {

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			if (isWebScoketAvailable() && ready
					&& (now - ready_time <= MAX_DELAY_TIME)) {
				LogUtils.e("===isWebScoketAvailable==mWorker================================");
				return;
			}
			LogUtils.e("===isWebScoketAvailable==mWorker====isWebScoketAvailable==mWorker=");
			reconnect();
		}
	};

	/**
	 * The same intent backs every chat notification's PendingIntent and opens MainActivity in a
	 * new task, reusing an instance already on top.
	 */
	private void initIntent() {
		chatIntent = new Intent(getApplicationContext(), MainActivity.class);
		chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/**
	 * Pending socket events are dropped before the socket closes, so none are handled after
	 * teardown. unregisterReceiver is wrapped because Android throws if the receiver is no longer
	 * registered.
	 */
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		mPoolExecutor.shutdown();
		closeWebSocket();

		
		Intent intent =new Intent("com.ralsarex.educloud.ah.destroy");
		sendBroadcast(intent);
		try {
			unregisterReceiver(mNetworkStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * Every bound client gets the same stub, so they all share one socket, one active chat and one
	 * ready flag.
	 */
	public IBinder onBind(Intent intent) {
		return mService;
	};

	/**
	 * START_REDELIVER_INTENT is passed as the flags argument to the base class, which decides the
	 * value actually returned.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.v("TrafficService,startCommand");
		return super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
	};

	/**
	 * Synchronized with newChatSession on the service, so the watchdog thread and binder threads
	 * cannot build two clients at once. It only opens the socket; the token is sent later by
	 * onWebSocketOpened. With no default account it leaves the service disconnected.
	 */
	private synchronized void doLogin() {
		closeWebSocket();
		LogUtils.w("doLogin");
		ready = false;

		if (getAccount() != null) {
			newChatSession();
		}
	}

	/**
	 * A client that is still CONNECTING, or one that was closed but kept in mWSClient, counts as
	 * unavailable.
	 */
	private boolean isWebScoketAvailable() {
		return (mWSClient != null && mWSClient.getReadyState() == WebSocket.READYSTATE.OPEN);
	}

	/**
	 * Unlike doLogin, this does not check for an account before opening a session.
	 */
	private void reconnect() {
		LogUtils.d("reconnect");

		newChatSession();
	}

	/**
	 * If the network is down it returns with ready false and no new client; the watchdog tries
	 * again ten seconds later. connect() only starts the handshake; success arrives later as
	 * MSG_OPEN. A malformed URL is only logged, and no client is created.
	 */
	private synchronized void newChatSession() {
		ready = false;

		if (!mApp.isNetworkAvailable()) {
			LogUtils.w("network is not avaiable");
			return;
		}

		try {
			LogUtils.d("create new WebSocketClient");
			closeWebSocket();
			mWSClient = new MyWebSocketClient(mWebSocketUrl);
			mWSClient.setWebSocketClientListener(mWebSocketListener);
			mWSClient.connect();
			LogUtils.d("newChatSession end");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mWSClient is not cleared, so later availability checks read the closed client's state rather
	 * than null.
	 */
	private void closeWebSocket() {
		LogUtils.w("close WebSocket");
		if (mWSClient != null) {
			mWSClient.close();
			mWSClient.removeListener();
		}
	}

	/**
	 * Message codes that the socket listener posts to handler; MSG_CLOSE carries the close code in
	 * arg1.
	 */
	private final static int MSG_OPEN = 1;
	private final static int MSG_ONMESSAGE = 2;
	private final static int MSG_CLOSE = 3;
	private final static int MSG_ERROR = 4;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_OPEN:
				onWebSocketOpened();
				break;
			case MSG_ONMESSAGE:
				onReceiveMessage((String) msg.obj);
				break;
			case MSG_CLOSE:
				onClose(msg.arg1);
				break;
			case MSG_ERROR:
				onError();
				break;
			}
		};
	};

	/**
	 * Runs on the WebSocket client's own thread and only posts to handler. The close reason, the
	 * remote flag and the error's exception are dropped here.
	 */
	private MyWebSocketClient.WebSocketClientListener mWebSocketListener = new MyWebSocketClient.WebSocketClientListener() {

		@Override
		public void onOpen(ServerHandshake handShakeData) {
			handler.sendEmptyMessage(MSG_OPEN);
		}

		@Override
		public void onMessage(String message) {
			handler.sendMessage(handler.obtainMessage(MSG_ONMESSAGE, message));
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			handler.sendMessage(handler.obtainMessage(MSG_CLOSE, code, 0));
		}

		@Override
		public void onError(Exception ex) {
			handler.sendEmptyMessage(MSG_ERROR);
		}

	};

	/**
	 * Sends the login frame carrying the token. If the socket closes before this runs, the send
	 * throws and login is skipped; ready stays false, so the watchdog opens a new session.
	 */
	private void onWebSocketOpened() {
		LogUtils.e("WebSocket is Opened");
		try {
			LogUtils.e("WebSocket is Opened: sending login");
			mWSClient.send(MessageOut.json(new LoginAction(getIMtoken())));
		} catch (WebsocketNotConnectedException e) {
			LogUtils.e("WebSocket NotYetConnected");
		}
	}

	/**
	 * Dispatches on the frame's "type". An error with code 403 logs in again with the stored
	 * token. "status" frames are parsed and discarded, unknown types are ignored, and malformed
	 * JSON is only logged. Because ready_time is set first, even error frames keep the session
	 * counted as alive.
	 */
	private void onReceiveMessage(String message) {
		L.d(this, "onReceiveMessage:" + message);
		ready_time = System.currentTimeMillis();

		try {
			MessageIn in = MessageIn.fromJson(message);
			String type = in.getType();

			if ("error".equals(type)) {
				AuthError error = AuthError.fromJson(message);
				L.e(this,
						error.getErrorCode() + ":" + error.getErroMessage());
				if (error.getErrorCode() == 403) {
					L.d(this, "try to oauth");
					doLogin();
				}
			} else if ("friend".equals(type)) {
				FriendList list = FriendList.fromJson(message);
				saveFrineds(list);
			} else if ("status".equals(type)) {
				Status.fromJson(message);
			} else if ("message".equals(type)) {
				NewMessage msg = NewMessage.fromJson(message);
				saveNewMessage(msg);
				notifyNewMessage(msg);// 有消息通知
			} else if ("hb".equals(type)) {
				L.d(this, "send->" + HB);
				try {
					mWSClient.send(HB);
				} catch (WebsocketNotConnectedException e) {
					L.e(this, "WebSocket NotYetConnected");
				}
			} else if ("auth-success".equals(type)) {
				// The only place ready becomes true; the binder's ready() reports this value.
				ready = true;
			} 
			else if ("top_detail".equals(type)
					|| "resources".equals(type)) {
				NoticeMessage nm = NoticeMessage.fromJson(message);
				notifyMessage(nm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears ready so the watchdog's next tick opens a fresh session.
	 */
	private void onClose(int code) {
		LogUtils.e("onClose");
		ready = false;
		if (mWSClient != null) {
			mWSClient.removeListener();
		}
	}

	/**
	 * Only clears ready; the client is left as it is, and the watchdog replaces it if it is no
	 * longer OPEN.
	 */
	private void onError() {
		LogUtils.e("onError");
		ready = false;
	}

	/**
	 * Replaces every contact row of the current account: a delete, then one bulk insert for
	 * friends (contact_type 1) and one for class friends (contact_type 2). The three calls are
	 * separate, so a reader between them can see a partial list. An empty list inserts zero rows.
	 */
	private void saveFrineds(FriendList friends) {
		String accountName = getAccount().getLoginname();
		ContentResolver cr = getContentResolver();
		cr.delete(Ws.ContactTable.CONTENT_URI, "account_name=?",
				new String[] { accountName });

		List<Contact> list = friends.getFriends();
		ContentValues[] values = new ContentValues[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getFriendContentValues(list.get(i), accountName,
					1);
		}
		cr.bulkInsert(Ws.ContactTable.CONTENT_URI, values);

		list = friends.getClassFriends();
		values = new ContentValues[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getFriendContentValues(list.get(i), accountName,
					2);
		}
		cr.bulkInsert(Ws.ContactTable.CONTENT_URI, values);
	}

	private ContentValues getFriendContentValues(Contact c, String accountName,
			int contactType) {
		ContentValues cv = new ContentValues();
		cv.put("id", c.getId());
		cv.put("name", c.getName());
		cv.put("type", c.getType());
		cv.put("status", c.getStatus());
		cv.put("group_id", c.getGroupId());
		cv.put("group_name", c.getGroupName());
		cv.put("avatar_url", c.getAvatarUrl());
		cv.put("account_name", accountName);
		cv.put("contact_type", contactType);
		return cv;
	}

	public void getRealIdIfNeed() {
	}

	private Intent chatIntent;
	private Intent articleIntent;

	/**
	 * Identity of the latest notification, checked by setActiveBuddyId to clear it. Pairs used:
	 * 9/1 for a news push, group id/1, sender id/0, and -99/-99 for homework or notice.
	 */
	private long notic_id;
	private int notic_type;

	/**
	 * Content type maps to row type: txt→1, audio→2, picture→3, anything else→1. A group id of 0
	 * or -1 marks a one-to-one chat: buddy_id is "1034_" plus the sender id, chat_type 0,
	 * thread_type 5. Otherwise buddy_id is "1034" plus the group id (group 12 gives "103412"),
	 * chat_type 1, thread_type 0.
	 */
	private void saveNewMessage(NewMessage msg) {

		ContentValues cv = new ContentValues();
		cv.put("account_name", getAccount().getLoginname());
		cv.put("sender_id", msg.getFrom().getId());
		cv.put("body", msg.getContent());
		cv.put("is_inbound", 1);

		int msgType;
		String type = msg.getContentType();
		if ("txt".equals(type)) {
			msgType = 1;
		} else if ("picture".equals(type)) {
			msgType = 3;
		} else if ("audio".equals(type)) {
			msgType = 2;
			// Audio content has the "time,url" form built by sendVoiceFile; with exactly two parts
			// the URL is the second part, otherwise the whole content is used.
			final String path[] = msg.getContent().split(",");
			new Thread() {
				@Override
				public void run() {
					String fileUrl = null;
					if (path.length == 2) {
						fileUrl = path[1];
					} else {
						fileUrl = path[0];
					}
					String decodedUrl = URLDecoder.decode(fileUrl);
					LogUtils.i("***********download_fileurl**************"
							+ decodedUrl);
					// The substring keeps the leading slash, so ".../v/a.amr" gives "/a.amr" as
					// the file name inside the voice workspace.
					String fileName = decodedUrl.substring(decodedUrl.lastIndexOf("/"));

					fileHelper.down_file(decodedUrl, mApp.getWorkspaceVoice()
							.getAbsolutePath(), fileName);
				};
			}.start();

		} else {
			msgType = 1;
		}
		cv.put("type", msgType);

		cv.put("sent_time", msg.getTimestamp());
		cv.put("received_time", System.currentTimeMillis());

		if (msg.getGroupId() == 0 || msg.getGroupId() == -1) {
			cv.put("buddy_id", "1034_" + msg.getFrom().getId());
			cv.put("chat_type", 0);
			cv.put("thread_type", 5);
		} else {
			cv.put("buddy_id", "1034" + msg.getGroupId());
			cv.put("chat_type", 1);
			cv.put("thread_type", 0);
		}

		ContentResolver resolver = getContentResolver();
		resolver.insert(Ws.MessageTable.CONTENT_URI, cv);
		// Lets open screens know the thread list changed, after the row exists.
		sendBroadcast(new Intent("com.ralsarex.educloud.ah.threadtable.changed"));
	}

	/**
	 * Outbound picture row (type 3) whose body is the local file's URI. The returned row Uri is
	 * what the upload callbacks update with the send status.
	 */
	private Uri savePicMessage(long buddyId, String message, int chattype,
			int threadtype) {
		ContentValues cv = new ContentValues();
		cv.put("buddy_id", (chattype == 0 ? "1034_" : "1034") + buddyId);
		cv.put("sender_id", getAccount().getUserId());
		cv.put("body", message);
		cv.put("is_inbound", 0);
		cv.put("type", 3);
		cv.put("sent_time", System.currentTimeMillis());
		cv.put("account_name", getAccount().getLoginname());
		cv.put("chat_type", chattype);
		cv.put("thread_type", threadtype);
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(Ws.MessageTable.CONTENT_URI, cv);
		return uri;
	}

	/**
	 * Outbound voice row (type 2) whose body is "time,path", the same layout incoming audio is
	 * split by.
	 */
	private Uri saveAudioMessage(long buddyId, String message, int chattype,
			int threadtype) {
		ContentValues cv = new ContentValues();
		cv.put("buddy_id", (chattype == 0 ? "1034_" : "1034") + buddyId);
		cv.put("sender_id", getAccount().getUserId());
		cv.put("body", message);
		cv.put("is_inbound", 0);
		cv.put("type", 2);
		cv.put("sent_time", System.currentTimeMillis());
		cv.put("account_name", getAccount().getLoginname());
		cv.put("chat_type", chattype);
		cv.put("thread_type", threadtype);
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(Ws.MessageTable.CONTENT_URI, cv);
		return uri;
	}

	/**
	 * Status values used in this service: 0 while a retry is in progress, 1 once sent over the
	 * socket, -1 when the upload or the send fails.
	 */
	private void updateMessageStatus(Uri uri, int msgstutas) {
		ContentValues cv = new ContentValues();
		cv.put("outbound_status", msgstutas);
		getContentResolver().update(uri, cv, null, null);
	}

	/**
	 * Reads the account fresh on each call. doLogin is the only caller that checks the result for
	 * null.
	 */
	private AccountData getAccount() {
		if (mApp == null) {
			mApp = BaseApplication.getInstance();
		}
		return mApp.getDefaultAccount();
	}

	/**
	 * Any exception from the fallback is swallowed, so the login frame can carry a null or empty
	 * token.
	 */
	private String getIMtoken() {
		L.w(this, "getIMtoken");
		String token = m_token;
		if (StringUtil.isNullOrEmpty(m_token)) {
			try {
				token = mApp.getClassToken();
			} catch (Exception e) {

			}
		}
		return token;
	}

	/**
	 * Opens a new session in three cases: no earlier network and now connected; earlier connected
	 * and now connected on a different type, such as Wi-Fi to mobile; earlier disconnected and now
	 * connected. Losing the network triggers nothing here.
	 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo oldInfo = mNetworkInfo;
			mNetworkInfo = mCm.getActiveNetworkInfo();

			if (oldInfo == null) {
				if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
					newChatSession();
				}
			} else {
				if (mNetworkInfo != null) {
					if (oldInfo.isConnected() == true) {
						if (mNetworkInfo.isConnected() == true
								&& mNetworkInfo.getType() != oldInfo.getType()) {
							newChatSession();
						}
					} else {
						if (mNetworkInfo.isConnected() == true) {
							newChatSession();
						}
					}
				}
			}
		}
	};

	/**
	 * The chat currently shown to the user, set through the binder; -1 means none. mActiveType 0
	 * means a buddy id and 1 means a group id.
	 */
	private long mActiveBuddyId = -1;
	private int mActiveType = -1;
	/**
	 * Shared by both notification kinds. A "resources" push leaves it unchanged, so its
	 * notification opens whatever the previous notification pointed to, or nothing.
	 */
	private PendingIntent mPendingIntent = null;

	/**
	 * A "top_detail" push is stored as a row with buddy_id 9, type 9 and thread_type 2. Its title
	 * and content URL are saved in preferences keyed by user id, and the notification is pointed
	 * at NewsListActivity. Every push uses notification id 9, so a new push replaces the last one.
	 */
	private void notifyMessage(NoticeMessage msg) {

		String type = msg.getType();
		String ticker = getString(R.string.message_ticker_format,
				msg.getTitle());

		if ("top_detail".equals(type)) {

			ContentValues values = new ContentValues();
			values.put("buddy_id", 9);
			values.put("account_name", getAccount()
					.getLoginname());

			values.put("body", msg.getMsg_content());
			values.put("type", 9);// 推送
			values.put("is_inbound", 1);
			values.put("chat_type", 1);
			values.put("thread_type",
					2);

			ContentResolver resolver = getContentResolver();
			resolver.insert(Ws.MessageTable.CONTENT_URI, values);
			// 最后一条推送：精彩资讯的头部和会话列表显示其标题，点开其地址（content）
			BaseApplication.getInstance().getSp().edit().putString("lastPushMsgTitle_" + getAccount().getUserId(), msg.getTitle())
					.putString("lastPushMsgUrl_" + getAccount().getUserId(), msg.getMsg_content()).commit();
			articleIntent = new Intent(getApplicationContext(), NewsListActivity.class);
			articleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			mPendingIntent = PendingIntent.getActivity(this, 0, articleIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		} else if ("resources".equals(type)) {
			// resource pushes are only shown, not stored
		}
		Notification.Builder builder = new Notification.Builder(this);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(ticker);

		builder.setContentTitle(ticker);
		builder.setContentText(msg.getMsg_content());
		builder.setContentInfo("更多资讯请进入“精彩资讯”浏览。");
		builder.setSubText(" ");
		builder.setContentIntent(mPendingIntent);
		builder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		// Example: a push at t=0 plays sound; one at t=1500 only lights, and the stamp stays 0;
		// one at t=2100 plays sound again.
		long now_time = System.currentTimeMillis();
		if ((now_time - lastReveMsgTime) > 2 * 1000) {
			lastReveMsgTime = now_time;
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}

		Notification notification = builder.build();
		notic_type = 1;
		notic_id = 9;
		mNm.notify(9, notification);

		sendBroadcast(new Intent("com.ralsarex.educloud.ah.threadtable.changed"));
	}

	/**
	 * Notifies unless the message belongs to the open chat. With private chat 42 open, a private
	 * message from 42 is suppressed but one from 42 inside group 7 is not. With group 7 open, any
	 * message in group 7 is suppressed. Homework and notice types are never suppressed. A
	 * suppressed message instead resets the open thread's unread count for text, audio and picture
	 * threads.
	 */
	private void notifyNewMessage(NewMessage msg) {
		String type = msg.getContentType();
		LogUtils.e("mActiveBuddyId====" + mActiveBuddyId);
		LogUtils.e("msg.getFrom().getId()====" + msg.getFrom().getId());
		LogUtils.e("mActiveType====" + mActiveType);
		LogUtils.e("getGroupId====" + msg.getGroupId());

		// 普通消息
		int msgChatType = 2;
		
		if((msg.getGroupId() != -1) && (msg.getGroupId() != 0)){
			msgChatType = 1;
		}else{
			msgChatType = 0;
		}
		
		if (mActiveBuddyId != -1
				&& (mActiveBuddyId == msg.getFrom().getId()
						|| mActiveType != 0)
				&& (mActiveBuddyId == msg.getGroupId() || mActiveType != 1)
				&& mActiveType == msgChatType) {
			if (!"homework".equals(type)) {
				if (!"notice".equals(type)) {
					int chattype = 0;
					if (msg.getGroupId() != -1
							&& msg.getGroupId() != 0) {
						chattype = 1;
					}
					ContentValues cv_resete = new ContentValues();
					cv_resete.put("unread_count", 0);
					getContentResolver().update(Ws.ThreadTable.CONTENT_URI,
							cv_resete,
							"account_name=? and buddy_id=? and chat_type=? and msg_type in ('1','2','3')",
							new String[] { getAccount().getLoginname(),
									(chattype == 0 ? "1034_" : "1034") + mActiveBuddyId,
									String.valueOf(chattype) });
					return;
				}
			}
		}

		if (msg.getGroupId() != -1 && msg.getGroupId() != 0) {
			notic_type = 1;
			notic_id = msg.getGroupId();
		} else {
			notic_type = 0;
			notic_id = msg.getFrom().getId();
		}

		String ticker = getString(R.string.message_ticker_format,
				msg.getFrom().getName());

		// Request code 0 with FLAG_CANCEL_CURRENT: each new chat notification cancels the
		// PendingIntent of the one before.
		mPendingIntent = PendingIntent.getActivity(this, 0, chatIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(ticker);
		builder.setContentTitle(ticker);
		if ("txt".equals(type)) {
			builder.setContentText(msg.getContent());
		} else if ("picture".equals(type)) {
			builder.setContentText("图片");
		} else if ("audio".equals(type)) {
			builder.setContentText("语音");
		} else if ("homework".equals(type) || "notice".equals(type)) {
			notic_id = -99;
			notic_type = -99;
			builder.setContentText("作业提醒");
		}
		builder.setContentIntent(mPendingIntent);

		// Same per-user preference file that the binder's getNotifyStatus and setNotifyStatus use;
		// both switches default to on.
		String name = getAccount().getUserId() + "_Notice";
		SharedPreferences sp = getSharedPreferences(name, 0);
		Boolean b_setting_sound_switch = sp.getBoolean(
				"setting_sound_switch", true);
		Boolean b_setting_vibrations_switch = sp.getBoolean(
				"setting_vibrations_switch", true);

		if (b_setting_sound_switch && b_setting_vibrations_switch) {
			// 声音，震动 全开
			builder.setDefaults(Notification.DEFAULT_LIGHTS
					| Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		} else if (b_setting_sound_switch) {
			// 闪灯，声音
			builder.setDefaults(Notification.DEFAULT_LIGHTS
					| Notification.DEFAULT_SOUND);
		} else if (b_setting_vibrations_switch) {
			// 闪灯，震动
			builder.setDefaults(Notification.DEFAULT_LIGHTS
					| Notification.DEFAULT_VIBRATE);
		} else {
			// 只闪灯
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		long now_time = System.currentTimeMillis();
		if ((now_time - lastReveMsgTime) > 2 * 1000) {
			lastReveMsgTime = now_time;
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		Notification notification = builder.build();
		// All chat notifications share one id, so each replaces the last. News pushes keep their
		// own id 9.
		mNm.notify(com.ralsarex.ui.R.string.app_name, notification);
	}

	/**
	 * Binder calls run on binder threads, not the main thread, so state they share with handler
	 * code is not locked.
	 */
	private IChatService.Stub mService = new IChatService.Stub() {

		@Override
		public boolean ready() throws RemoteException {
			return ready;
		}

		// Opening the chat that raised the latest notification clears all notifications. Passing
		// -99, the homework/notice id, clears the active chat, so later messages notify again.
		@Override
		public void setActiveBuddyId(long buddyId, int chattype)
				throws RemoteException {
			LogUtils.d("setActiveBuddyId====notic_id:" + notic_id);
			LogUtils.d("setActiveBuddyId====buddyId:" + buddyId);
			LogUtils.d("setActiveBuddyId====notic_type:" + notic_type);
			LogUtils.d("setActiveBuddyId====chattype:" + chattype);
			if (notic_id == buddyId && notic_type == chattype) {
				mNm.cancelAll();
			}
			if (buddyId != -99) {
				mActiveBuddyId = buddyId;
				mActiveType = chattype;
			} else {
				mActiveBuddyId = -1;
				mActiveType = -1;
			}
		}

		// Stores the token, then reconnects. The token is sent only when the new socket opens.
		@Override
		public void login(String token, String name, long uid)
				throws RemoteException {
			m_token = token;
			LogUtils.w("login======");
			doLogin();
		}

		// stopSelf leads to onDestroy, which repeats this cleanup. After the executor is shut down
		// the service cannot reconnect.
		@Override
		public void logout() throws RemoteException {
			mNm.cancelAll();
			LogUtils.d("logout====222222222====");
			handler.removeCallbacksAndMessages(null);
			mPoolExecutor.shutdown();
			closeWebSocket();

			stopSelf();
		}

		// The message is not queued. When the socket is not open, a new session is started and
		// RemoteException tells the caller the send failed.
		@Override
		public void send(String message) throws RemoteException {
			LogUtils.i("send->" + message);
			if (isWebScoketAvailable()) {
				try {
					mWSClient.send(message);
				} catch (WebsocketNotConnectedException e) {
					LogUtils.e("WebSocket NotYetConnected");
					throw new RemoteException();
				}
			} else {
				closeWebSocket();
				doLogin();
				throw new RemoteException();
			}
		}

		// A non-zero id means a retry of an existing row, which is reset to status 0; otherwise a
		// new row is saved. Only a response with ret 0 and a non-empty path sends the socket
		// message and marks the row 1; every other outcome marks it -1. Errors while building the
		// request are only logged, leaving the row's status unchanged.
		@Override
		public void sendPicFile(final long buddyId, String filePath,
				final int chattype, long id, int threadtype)
				throws RemoteException {
			LogUtils.d("sendFile");
			final Uri uri;
			if (id != 0) {
				uri = Uri.parse(Ws.MessageTable.CONTENT_URI + "/" + id);
				updateMessageStatus(uri, 0);
			} else {
				uri = savePicMessage(buddyId,
						Uri.fromFile(new File(filePath)).toString(), chattype,
						threadtype);
			}

			File file = new File(filePath);
			try {
				List<ParamItem> params = new ArrayList<ParamItem>();
				params.add(new ParamItem("commandtype",
						"sendMessageAttachment", 1));
				params.add(new ParamItem("fileupload", file, 2));

				WDJsonObjectMultipartRequest mRequest = new WDJsonObjectMultipartRequest(
						Consts.SERVER_sendMessageAttachment,
						Request.Method.POST, params, true,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								LogUtils.d("upload photo succed");

								if (response.optInt("ret") == 0) {
									String uploadFileUrl = null;
									try {
										uploadFileUrl = response
												.getString("path");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									if (!TextUtils.isEmpty(uploadFileUrl)) {
										try {
											LogUtils.d("upload photo succed");
											if (chattype == 0) {
												String json = SendAction
														.sendPicture(buddyId,
																uploadFileUrl);
												send(json);
											} else {
												String json = SendAction
														.sendPictureToGroup(
																buddyId,
																uploadFileUrl);
												send(json);
											}
											updateMessageStatus(uri,
													1);
										} catch (RemoteException e) {
											e.printStackTrace();
											updateMessageStatus(uri, -1);
										}

									} else {
										updateMessageStatus(uri,
												-1);
									}
								} else {
									updateMessageStatus(uri, -1);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								updateMessageStatus(uri,
										-1);
							}
						});
				BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Same flow as sendPicFile, but the row body and the socket payload both carry "time,url",
		// and the progress bar is dismissed on every response.
		@Override
		public void sendVoiceFile(final long buddyId, String filePath,
				final int chattype, final int time, long id, int threadtype)
				throws RemoteException {
			LogUtils.d("sendFile:" + filePath);
			final Uri uri;
			if (id != 0) {
				uri = Uri.parse(Ws.MessageTable.CONTENT_URI + "/" + id);
				updateMessageStatus(uri, 0);
			} else {
				uri = saveAudioMessage(buddyId, time + "," + filePath,
						chattype, threadtype);
			}

			File file = new File(filePath);
			List<ParamItem> params = new ArrayList<ParamItem>();
			params.add(new ParamItem("commandtype", "sendMessageAttachment",
					1));
			params.add(new ParamItem("fileupload", file, 2));

			WDJsonObjectMultipartRequest mRequest = new WDJsonObjectMultipartRequest(
					Consts.SERVER_sendMessageAttachment, Request.Method.POST,
					params, true, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							ProgressDialogUtils.dismissProgressBar();
							System.out.println("response=" + response);
							if (response.optInt("ret") == 0) {
								String uploadFileUrl = null;
								try {
									uploadFileUrl = response.getString("path");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								if (!TextUtils.isEmpty(uploadFileUrl)) {
									try {
										LogUtils.d("upload photo succed");
										if (chattype == 0) {
											String json = SendAction.sendAudio(
													buddyId, time + ","
															+ uploadFileUrl);
											send(json);

										} else {

											String json = SendAction
													.sendAudioToGroup(buddyId,
															time
																	+ ","
																	+ uploadFileUrl);
											send(json);
										}
										updateMessageStatus(uri,
												1);

									} catch (RemoteException e) {
										e.printStackTrace();
										updateMessageStatus(uri, -1);
									}

								} else {
									updateMessageStatus(uri,
											-1);
								}

							} else {
								updateMessageStatus(uri,
										-1);
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ProgressDialogUtils.dismissProgressBar();
							updateMessageStatus(uri, -1);
						}
					});
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		}

		// Reads the per-user notification switches that notifyNewMessage applies; missing keys
		// count as on.
		@Override
		public boolean getNotifyStatus(long userId, String key)
				throws RemoteException {
			String name = userId + "_Notice";
			SharedPreferences sp = getSharedPreferences(name, 0);
			return sp.getBoolean(key, true);
		}

		@Override
		public void setNotifyStatus(long userId, String key, boolean opened)
				throws RemoteException {
			String name = userId + "_Notice";
			SharedPreferences sp = getSharedPreferences(name, 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(key, opened);
			editor.commit();
		}

		@Override
		public void registerUploadListener(IUploadFileListener listener)
				throws RemoteException {
		}

		// Closes the current socket, so the watchdog opens a new session on its next tick.
		@Override
		public void unregisterUploadListener(IUploadFileListener listener)
				throws RemoteException {
			if (mWSClient != null) {
				mWSClient.removeListener();
				mWSClient.close();
			}
		}
	};
}
