/*
 * A bound service that downloads an update APK, shows its progress in a foreground notification
 * and then opens the system installer. onCreate builds the binder, the notification and a
 * FileHelper wired to mHandler, and onBind stores the "apkUrl" extra. Only after that should the
 * client call DownloadBinder.start, which runs FileHelper on a worker thread. FileHelper reports
 * back through WHAT_* messages to mHandler, which runs on the thread that created the service. The
 * handler updates the notification, the client callback and the application's download flag.
 * FileHelper.mIsStop is the shared stop flag: it is set by cancel, read by isCanceled and the
 * failure branch, and cleared by WHAT_RESET.
 */
package com.ralsarex.educloud.ah.updateApk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralsarex.educloud.ah.activity.SplashActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.im.FileHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FileUtils;
import com.ralsarex.lib.util.LogUtils;

import java.io.File;
import java.net.URLDecoder;

/***
 * 下载apk服务
 * 
 */
public class DownloadService extends Service {
	/** 下载取消状态码 */
	public static final int DOWNLOAD_CANCEL = 5;
	/** 网络错误消息 */
	private static final int MESSAGE_HTTPEXCEPTION = 100;
	/** 要更新的程序安装包地址 */
	private String apkUrl = "";
	private boolean canceled;
	private int progress;
	private DownloadBinder binder;
	private static final int NOTIFY_ID = 2;
	// 下载进度与结束的回调
	private NotificationUpdateActivity.ICallbackResult callback;
	/**
	 * Set to true just before stopSelf once the download reaches 100% or reports success; clients
	 * poll it through the binder.
	 */
	private boolean serviceIsDestroy = false;

	/**
	 * Assigned on the worker thread from the decoded URL; installApk and the cancel branch both
	 * read it.
	 */
	private String filePath;
	private FileHelper fileHelper;
	// 上次更新的进度，按1%更新
	private int lastRate = 0;

	private NotificationManager mNotificationManager;
	Notification mNotification;
	private BaseApplication app;

	/**
	 * Initialised when the service object is constructed, so it is the service itself and is
	 * usable before onCreate.
	 */
	private Context mContext = this;

	/**
	 * Returned from onBind; the client drives the download and reads its state through it.
	 */
	public class DownloadBinder extends Binder {
		/**
		 * 下载
		 */
		public void start() {
			updateThread();
		}

		/**
		 * 取消
		 */
		public void cancel() {
			canceled = true;
			// Stopping happens inside FileHelper through mIsStop; isCanceled reports that flag
			// rather than canceled.
			fileHelper.mIsStop = true;
		}

		public int getProgress() {
			return progress;
		}

		public boolean isCanceled() {
			return fileHelper.mIsStop;
		}

		/**
		 * 服务是否已停止
		 */
		public boolean serviceIsDestroy() {
			return serviceIsDestroy;
		}

		/**
		 * 负责取消提醒栏
		 */
		public void cancelNotification() {
			// Posts DOWNLOAD_CANCEL so that the toast, the notification removal and the file
			// deletion run on the handler's thread.
			mHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
		}

		/**
		 * 添加回调接口
		 */
		public void addCallback(NotificationUpdateActivity.ICallbackResult callback) {
			// Replaces any earlier callback; onUnbind clears it again.
			DownloadService.this.callback = callback;
		}
	}

	// 下载状态与通知处理
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FileHelper.WHAT_RESET:
				// Clears the stop flag so a download can run again after a cancel.
				fileHelper.mIsStop = false;
				break;
			// 下载开始
			case FileHelper.WHAT_START:
				// Marks the app as downloading, then has no break and continues into the progress
				// handling with the same arg1.
				app.setDownload(true);

			// 下载中
			case FileHelper.WHAT_PROGRESS:

				int rate = msg.arg1;
				// Handles only a rise of at least one point. For example, with lastRate 41 a
				// repeated 41 is skipped and 42 is applied. lastRate starts at 0, so the first
				// call to handle is 1.
				if (rate >= lastRate + 1) {

					if (callback != null) {
						callback.OnBackResult(rate);
					} else {
						LogUtils.i("---->apk down, callback is null can not update progress!!!");
					}

					// The RemoteViews is changed in place; the notify call below publishes it.
					RemoteViews contentview = mNotification.contentView;
					contentview.setTextViewText(R.id.tv_progress, rate + "%");
					contentview.setProgressBar(R.id.progressbar, 100, rate, false);
					lastRate = rate;
					// At 100, the custom view is swapped for the completion notification and the
					// service stops itself. The notify below still posts that finished
					// notification.
					if (rate == 100) {
						// 显示下载完成
						setFinishDlNotify();
						serviceIsDestroy = true;
						stopSelf();
					}
					mNotificationManager.notify(NOTIFY_ID, mNotification);
				}
				break;

			case FileHelper.WHAT_DONE: {
				// 下载完成

				app.setDownload(false);
				// Only when arg1 is 1 does it toast, show completion and report 100. The steps
				// after this block, including installApk, run whatever arg1 is.
				if (1 == msg.arg1) {
					Toast.makeText(getApplicationContext(), R.string.finish_down_load, Toast.LENGTH_LONG)
							.show();
					// 显示下载完成
					setFinishDlNotify();
					serviceIsDestroy = true;
					stopSelf();
					if (callback != null) {
						callback.OnBackResult(100);
					} else {
						LogUtils.i("---->apk down, callback is null can not update progress!!!");
					}

					mNotificationManager.notify(NOTIFY_ID, mNotification);
				}
				canceled = true;
				mNotificationManager.cancel(NOTIFY_ID);
				// installApk checks that the file exists itself and reports "finish" to the
				// callback.
				installApk();
				break;
			}
			// 下载失败
			case FileHelper.WHAT_FAILED: {
				app.setDownload(false);
				// A user cancel sets mIsStop first, so it is logged quietly instead of shown as a
				// failure.
				if (fileHelper.mIsStop) {
					LogUtils.i("---->apk down, 已取消下载");
				} else {
					Toast.makeText(mContext, R.string.failed_down_load, Toast.LENGTH_SHORT).show();
				}
				canceled = true;
				mNotificationManager.cancel(NOTIFY_ID);
				if (callback != null) {
					callback.OnBackResult("finish");
				} else {
					LogUtils.e("callback is null, can not close dlg!!");
				}
				break;
			}
			// 取消下载
			case DOWNLOAD_CANCEL: {
				app.setDownload(false);
				fileHelper.mIsStop = true;
				mNotificationManager.cancel(NOTIFY_ID);
				Toast.makeText(mContext, R.string.cancel_down_load, Toast.LENGTH_SHORT).show();
				// Removes the partial file at filePath; deleteFile runs even if the worker has not
				// set the path yet.
				FileUtils.deleteFile(filePath);
				break;
			}
			case MESSAGE_HTTPEXCEPTION:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Turns the progress notification into a completion one. The custom view is dropped, the
	 * notification auto-cancels, and tapping it opens NotificationUpdateActivity with
	 * completed="yes".
	 */
	private void setFinishDlNotify() {
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.contentView = null;
		Intent intent = new Intent(mContext, NotificationUpdateActivity.class);
		intent.putExtra("completed", "yes");
		// 更新参数,注意flags要使用FLAG_UPDATE_CURRENT
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(mContext, "下载完成", "文件已下载完毕", contentIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			// With no intent the previous URL is kept. A missing extra makes it null, which
			// updateThread rejects.
			apkUrl = intent.getStringExtra("apkUrl");
		}
		LogUtils.i("--->apk download,onbind...apkUrl=" + apkUrl);
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.i("--->apk download,service ondestroy...");
		// Clears the download flag and removes the foreground notification, whether or not the
		// download finished.
		app.setDownload(false);
		stopForeground(true);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtils.i("--->apk download,service onUnbind...");
		// Drops the client's callback so it is not held after unbinding; later progress updates
		// only log.
		callback = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		System.out.println("downloadservice onRebind");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters: the manager must exist before setUpNotification calls notify, and
		// mNotification must exist before startForeground.
		binder = new DownloadBinder();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		setUpNotification();
		startForeground(NOTIFY_ID, mNotification);
		app = BaseApplication.getInstance();
		fileHelper = new FileHelper(mHandler, true);
	}

	/**
	 * 下载更新组件
	 */
	private void updateThread() {
		// Rejects a null or empty URL with a toast and starts no thread.
		if (apkUrl == null || "".equals(apkUrl)) {
			// 抛错提示
			Toast.makeText(this, "下载地址出错，请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		// Reset so that a high rate from an earlier run cannot block updates under the throttle in
		// mHandler.
		lastRate = 0;// 重置通知进度
		Thread start_thread = new Thread() {

			public void run() {
				// The path and the FileHelper call use the same decoded URL and file name, so
				// installApk looks at exactly the downloaded file. That path is the workspace path
				// plus "/" plus the name.
				String fileURL = URLDecoder.decode(apkUrl);
				filePath = app.getWorkspaceDownload().getAbsolutePath() + "/"
						+ FileUtils.getFileNameWithExtension(fileURL);

				fileHelper.down_file(fileURL, app.getWorkspaceDownload().getAbsolutePath(),
						FileUtils.getFileNameWithExtension(fileURL));
			}
		};
		start_thread.start();

	}

	/**
	 * 初始化下载通知
	 */
	private void setUpNotification() {
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "开始下载";
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, tickerText, when);

		// An ongoing event cannot be swiped away; setFinishDlNotify later replaces this with
		// FLAG_AUTO_CANCEL.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.apk_download_notify_layout);
		contentView.setTextViewText(R.id.name, "和教育正在下载...");
		mNotification.contentView = contentView;

		// While the download runs, tapping the notification opens SplashActivity.
		Intent intent = new Intent(this, SplashActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.contentIntent = contentIntent;
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	/**
	 * 安装程序
	 */
	private void installApk() {
		LogUtils.e("---> apk download, filePath=" + filePath);
		File apkfile = new File(filePath);
		// A missing file still sends "finish" so the client is not left waiting.
		if (!apkfile.exists()) {
			LogUtils.e("apk file is not exist!!");
			Toast.makeText(mContext, "安装文件不存在，请重新下载", Toast.LENGTH_SHORT).show();
			if (callback != null) {
				callback.OnBackResult("finish");
			}
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
		// not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
		if (callback != null) {
			callback.OnBackResult("finish");
		}
	}

}
