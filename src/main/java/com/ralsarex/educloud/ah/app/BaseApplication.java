/*
 * Process-wide singleton. onCreate sets up the Volley queue, data source, task manager, image
 * loader and IM client, and the rest of the app reaches them through getInstance. It caches the
 * default account read from the database and derives tokens and the origin parameter from it. It
 * builds working folders under the app's files directory and binds the chat service on demand,
 * queuing work until the service connects. It also stores call and session values that other
 * screens set and read.
 */
package com.ralsarex.educloud.ah.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.im.service.ChatService;
import com.ralsarex.educloud.ah.im.service.IChatService;
import com.ralsarex.educloud.ah.task.TaskManager;
import com.ralsarex.educloud.ah.utils.Des3;
import com.ralsarex.lib.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import info.emm.messenger.IMClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用实例：请求队列、数据源、当前帐号、工作目录和聊天服务
 */
public class BaseApplication extends Application {

	/** 即时通讯服务器（消息）与其 HTTP 接口 */
	private static final String IM_HOST = "app.im-service.example";
	private static final int IM_PORT = 1883;
	private static final String IM_HTTP = "http://app.im-service.example:8801";

	/**
	 * Set in onCreate, which runs before any activity or service of the process starts, so
	 * getInstance returns null only before that point.
	 */
	private static BaseApplication sInstance;

	private RequestQueue mRequestQueue;
	private DataSource mDataSource;
	private TaskManager mTaskManager;

	/** 当前（默认）帐号 */
	public AccountData mCurAccount;

	private boolean mDownload;
	private String mChatUserId;
	private boolean mHasLoginIm;
	private boolean mRunning;
	private boolean mInLoginActivity;

	private IChatService mChatService;
	/**
	 * Work waiting for the chat service; onServiceConnected runs it in order and then clears it.
	 */
	private final List<Runnable> mServiceRunnables = new ArrayList<Runnable>();

	private final ServiceConnection mChatConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mChatService = IChatService.Stub.asInterface(service);
			// If the binder cannot be turned into the interface, the queued work stays waiting.
			if (mChatService == null) {
				return;
			}
			for (Runnable r : mServiceRunnables) {
				r.run();
			}
			mServiceRunnables.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that the next callWhenServiceConnected call queues its work and binds
			// again.
			mChatService = null;
		}
	};

	public static BaseApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// Created once here; every addToRequestQueue call uses this queue.
		mRequestQueue = Volley.newRequestQueue(this);
		mDataSource = new DataSource(this);
		mTaskManager = new TaskManager();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		IMClient.getInstance().init(this, IM_HOST, IM_PORT, IM_HTTP);
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// cancelPendingRequests matches requests by this tag.
		req.setTag(tag);
		mRequestQueue.add(req);
	}

	public void cancelPendingRequests(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

	public void cancelAllRequest() {
		// A filter that accepts every request cancels the whole queue, whatever the tag.
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public TaskManager getTaskManager() {
		return mTaskManager;
	}

	public SharedPreferences getSp() {
		return getSharedPreferences("educloud_ah", MODE_PRIVATE);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 默认帐号（defaultUser = 1），登录后由 notifyAccountChanged 重新读取 */
	public AccountData getDefaultAccount() {
		// The result is cached until notifyAccountChanged. When no default row exists it stays
		// null, so the query runs again on every call.
		if (mCurAccount == null) {
			try {
				List<AccountData> list = DataHelper.getHelper(this).getAccountDao()
						.queryForEq("defaultUser", 1);
				mCurAccount = list.isEmpty() ? null : list.get(0);
			} catch (java.sql.SQLException e) {
				// On a database error the cache is still null, so the method returns null.
				LogUtils.e("getDefaultAccount", e);
			}
		}
		return mCurAccount;
	}

	public void notifyAccountChanged() {
		// Dropping the cache first forces a fresh read of whichever row is now marked default.
		mCurAccount = null;
		getDefaultAccount();
	}

	/** 登录令牌 */
	public String getAccessToken() {
		AccountData account = getDefaultAccount();
		// Returns an empty string rather than null when there is no account, so callers can put it
		// straight into request parameters.
		return account == null ? "" : account.getToken();
	}

	/** 班级圈令牌 */
	public String getClassToken() {
		AccountData account = getDefaultAccount();
		// Stored per login name; for example, login u1 reads the key u1_class_token. A missing key
		// gives an empty string.
		return account == null ? "" : getSp().getString(account.getLoginname() + "_class_token", "");
	}

	/** 请求参数 origin：当前帐号的来源 */
	public String getRequestParamOrigin() {
		AccountData account = getDefaultAccount();
		return account == null ? "" : String.valueOf(account.getOrigin());
	}

	public String encrypt(String str) {
		try {
			return Des3.encode(str);
		} catch (Exception e) {
			LogUtils.e("encrypt", e);
			// Any encoding failure yields an empty string instead of an exception.
			return "";
		}
	}

	private File getWorkspace(String name) {
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files directory is used in that case.
		File root = getExternalFilesDir(null);
		File dir = new File(root == null ? getFilesDir() : root, name);
		// Creates the folder on each call if it is missing, so callers can write into it at once.
		dir.mkdirs();
		return dir;
	}

	public File getWorkspaceDownload() {
		return getWorkspace("download");
	}

	public File getWorkspaceVoice() {
		return getWorkspace("voice");
	}

	public File getWorkspaceImage() {
		return getWorkspace("image");
	}

	/** 拍照上传时相机写入的文件 */
	public File getUploadImageOutputFile() {
		return new File(getWorkspaceImage(), "upload_camera.jpg");
	}

	public boolean isDownload() {
		return mDownload;
	}

	public void setDownload(boolean download) {
		mDownload = download;
	}

	public void setChatUserId(String chatUserId) {
		mChatUserId = chatUserId;
	}

	public void setHasLoginIm(boolean hasLoginIm) {
		mHasLoginIm = hasLoginIm;
	}

	public void setRunning(boolean running) {
		mRunning = running;
	}

	public void setInLoginActivity(boolean inLoginActivity) {
		mInLoginActivity = inLoginActivity;
	}

	public IChatService getChatService() {
		return mChatService;
	}

	/** 聊天服务连接后执行（已连接时立即执行） */
	public void callWhenServiceConnected(Runnable runnable) {
		// When the service is already connected, the task runs at once on the calling thread.
		if (mChatService != null) {
			runnable.run();
			return;
		}
		// Each call made while disconnected queues its task and issues start and bind again.
		// Because the service is started as well as bound, it keeps running after it is unbound.
		mServiceRunnables.add(runnable);
		Intent intent = new Intent(this, ChatService.class);
		startService(intent);
		bindService(intent, mChatConnection, BIND_AUTO_CREATE);
	}

	private com.android.volley.toolbox.ImageLoader mNetworkImageLoader;

	/** Volley 的图片加载（NetworkImageView 用），内存缓存 */
	public com.android.volley.toolbox.ImageLoader getNetworkImageLoader() {
		if (mNetworkImageLoader == null) {
			mNetworkImageLoader = new com.android.volley.toolbox.ImageLoader(mRequestQueue,
					new com.android.volley.toolbox.ImageLoader.ImageCache() {
						private final android.util.LruCache<String, android.graphics.Bitmap> mCache =
								new android.util.LruCache<String, android.graphics.Bitmap>(20);

						@Override
						public android.graphics.Bitmap getBitmap(String url) {
							return mCache.get(url);
						}

						@Override
						public void putBitmap(String url, android.graphics.Bitmap bitmap) {
							mCache.put(url, bitmap);
						}
					});
		}
		return mNetworkImageLoader;
	}

	/** 通讯录：获取临时群详情失败时的处理只做一次 */
	public boolean hasProcess;

	/**
	 * This class only stores the fields below; other screens set them and read them back later.
	 */
	private int mPhoneType;
	private String mDailNum;
	private String mCalltype;
	private String mCallUserId;
	private boolean mNeedSendMsg;

	/** 本机号码所属运营商：1 移动，2 联通，3 电信，0 未知（还没有取过时为 0，见 getPhoneInfos） */
	public int getPhoneType() {
		return mPhoneType;
	}

	/** 从 SIM 卡的运营商代码取运营商类型，并记下 */
	public int getPhoneInfos() {
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm == null ? null : tm.getSimOperator();
		// The SIM operator code is matched against fixed values. A missing telephony service, an
		// empty operator or any other code gives 0.
		if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op)) {
			mPhoneType = 1;
		} else if ("46001".equals(op)) {
			mPhoneType = 2;
		} else if ("46003".equals(op)) {
			mPhoneType = 3;
		} else {
			mPhoneType = 0;
		}
		return mPhoneType;
	}

	/** 通讯录里最近一次拨出的短号、对方类型和用户 id，挂断后（PhoneReceiver）用来报告未接通的呼叫 */
	public String getDailNum() {
		return mDailNum;
	}

	public void setDailNum(String dailNum) {
		mDailNum = dailNum;
	}

	public String getCalltype() {
		return mCalltype;
	}

	public void setCalltype(String calltype) {
		mCalltype = calltype;
	}

	public String getCallUserId() {
		return mCallUserId;
	}

	public void setCallUserId(String callUserId) {
		mCallUserId = callUserId;
	}

	public boolean isNeedSendMsg() {
		return mNeedSendMsg;
	}

	public void setNeedSendMsg(boolean needSendMsg) {
		mNeedSendMsg = needSendMsg;
	}
}
