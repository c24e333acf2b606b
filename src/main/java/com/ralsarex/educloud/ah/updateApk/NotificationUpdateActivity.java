/*
 * Runs the APK download screen, with a progress bar and a cancel button. On resume or new intent,
 * if the app reports a pending download and the activity has not been stopped, it starts and binds
 * DownloadService with the apkUrl extra. Once bound, it registers callback and starts the download
 * through the binder. The callback's integer percentages drive the bar and, through
 * progressTextHandler, the text, while "finish" closes the screen. A second path, updateThread,
 * downloads through FileHelper on a worker thread, and downloadHandler updates an ongoing
 * notification and opens the installer when done.
 */
package com.ralsarex.educloud.ah.updateApk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.educloud.ah.activity.SplashActivity;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.im.FileHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FileUtils;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.lib.util.LogUtils;

import java.io.File;
import java.net.URLDecoder;

/**
 * 横向安装进度
 */
public class NotificationUpdateActivity extends BaseActivity
{
    private String downloadUrl;
    private NotificationManager mNotificationManager;
    Notification mNotification;
    private FileHelper fileHelper;
    /**
     * Message code that only downloadHandler handles, by showing a network error toast.
     */
    private static final int MESSAGE_HTTPEXCEPTION = 100;
    /**
     * Shared by setUpNotification and downloadHandler, so each progress post replaces the same
     * notification instead of adding a new one.
     */
    private static final int NOTIFY_ID = 2;
    private ProgressBar mProgressBar;
    private TextView tv_progress;
    private Button btn_cancel;
    /**
     * Starts true so the first onResume can start and bind the service. onStop sets it false, so
     * later resumes or new intents do not start or bind it again.
     */
    private boolean isDestroy = true;
    /**
     * Last percentage written to the views. Updates happen only when progress rises by at least
     * one whole percent, and updateThread resets it to 0.
     */
    private int lastRate = 0;
    /**
     * Set on connect and cleared on disconnect. onDestroy unbinds only while it is true.
     */
    private boolean isBinded;
    /**
     * Null until onServiceConnected runs, so the cancel button and onDestroy check it before use.
     */
    private DownloadService.DownloadBinder binder;
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            isBinded = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The callback is registered before start() so the first progress result from the
            // service already reaches this activity.
            binder = (DownloadService.DownloadBinder) service;
            LogUtils.i("----apk download service started...");
            isBinded = true;
            binder.addCallback(callback);
            binder.start();
        }
    };
    /**
     * The service reports either the string "finish", which closes the activity, or a percentage.
     * Any other result is cast to Integer, so a non-Integer object would throw ClassCastException.
     */
    private ICallbackResult callback = new ICallbackResult() {

        @Override
        public void OnBackResult(Object result)
        {
            if ("finish".equals(result))
            {
                finish();
            }
            else
            {
                int i = (Integer) result;
                mProgressBar.setProgress(i);
                // The bar is set directly. The percent travels as the message's what code, and
                // progressTextHandler turns it into the label text.
                progressTextHandler.sendEmptyMessage(i);
            }
        }
    };

    // 安装文件路径
    private String filePath;
    
    /**
     * The download address taken from the apkUrl extra and passed on to DownloadService in
     * onResume and onNewIntent.
     */
    private String url;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_apk_layout);
        Intent in = getIntent();
        if(in ==null){
            LogUtils.e("intent is  null!!");
            finish();
        }
        url = in.getStringExtra("apkUrl");
        if(StringUtil.isNullOrEmpty(url)){
            LogUtils.e("url="+url);
            Toast.makeText(this, "下载地址出错，请重试", Toast.LENGTH_SHORT).show();
            finish();
        }
        btn_cancel = (Button) findViewById(R.id.cancel);
        tv_progress = (TextView) findViewById(R.id.currentPos);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar1);
        // When bound, this asks the service to cancel and to remove its notification before
        // closing. Before binding, it only closes the screen.
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {

                if(binder!=null){
                    binder.cancel();
                    binder.cancelNotification();
                }
                finish();
            }
        });
        // 初始化
        fileHelper = new FileHelper(downloadHandler, true);
        // 获取NotificationManager实例
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    protected void onResume()
    {
        super.onResume();
        LogUtils.e("--->apk download, onResume, isDestroy=" +isDestroy + " isDownload="+mApp.isDownload());
        // Both conditions must hold: the activity has not passed onStop, and the app still reports
        // a download to do.
        if (isDestroy&&mApp.isDownload())
        {
            LogUtils.e("--->apk download, start sevice...");
            Intent it = new Intent(this, DownloadService.class);
            it.putExtra("apkUrl", url);
            startService(it);
            // Starting the service before binding keeps it alive after onDestroy unbinds. It then
            // runs until stopService or its own stop.
            bindService(it, conn, Service.BIND_AUTO_CREATE);
        }else{
            LogUtils.e("--->apk download, no need to download!!!");
        }
        
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        LogUtils.e("--->apk download, onNewIntent, isDestroy=" +isDestroy + " isDownload="+mApp.isDownload());
        // Same gate and the same start-and-bind sequence as onResume, for when the activity is
        // brought back with a new intent.
        if (isDestroy&&mApp.isDownload())
        {
            LogUtils.e("--->apk download, onNewIntent start sevice...");
            Intent it = new Intent(this, DownloadService.class);
            it.putExtra("apkUrl", url);
            startService(it);
            bindService(it, conn, Service.BIND_AUTO_CREATE);
        }else{
            LogUtils.e("--->apk download, onNewIntent no need to download!!!");
        }
    }

    protected void onStart()
    {

        super.onStart();
    }

    protected void onPause()
    {
        super.onPause();
        System.out.println(" notification  onPause");
    }

    protected void onStop()
    {
        super.onStop();
        // After this, returning to the screen only shows it and never starts or binds the service
        // again.
        isDestroy = false;
        System.out.println(" notification  onStop");
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag check.
        if (isBinded)
        {
            System.out.println(" onDestroy   unbindservice");
            unbindService(conn);
        }
        // The service is stopped only after a cancel. Otherwise the started service keeps
        // downloading once this screen is gone.
        if (binder != null && binder.isCanceled())
        {
            System.out.println(" onDestroy  stopservice");
            Intent it = new Intent(this, DownloadService.class);
            stopService(it);
        }
    }

    /**
     * Opens the file at filePath, which updateThread sets, with the package-archive MIME type so
     * the system installer handles it.
     */
    private void installApp()
    {
        // 下载完毕后提示安装
        L.w(this, "filePath = " + filePath);
        File appFile = new File(filePath);
        
        Uri uri = Uri.fromFile(appFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 如果不是SERVICE，必须有此句
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);

    }

    /**
     * The percentage arrives as msg.what, for example what = 37 shows 37%.
     */
    private Handler progressTextHandler = new Handler() {
        public void handleMessage(android.os.Message msg)
        {
            tv_progress.setText("当前进度 ： " + msg.what + "%");
        }
    };

    /**
     * Rejects a null or empty address, posts the ongoing notification, and resets lastRate before
     * starting the worker thread. The notification must exist before FileHelper's progress
     * messages reach downloadHandler.
     */
    private void updateThread(final String url)
    {

        if (url == null||"".equals(url)){
            Toast.makeText(NotificationUpdateActivity.this, "下载地址出错，请重试，如果还是有误，请联系客服~", Toast.LENGTH_SHORT).show();
            return;
        }

        setUpNotification();
        lastRate=0;
        new Thread() {
            @Override
            public void run()
            {
                String fileURL =URLDecoder.decode(url);
                // filePath is built from the same directory and file name that down_file receives,
                // so installApp later opens exactly the downloaded file.
                filePath = mApp.getWorkspaceDownload().getAbsolutePath() + "/"
                        + FileUtils.getFileNameWithExtension(fileURL);
                fileHelper.down_file(fileURL, mApp.getWorkspaceDownload()
                        .getAbsolutePath(), FileUtils
                        .getFileNameWithExtension(fileURL));

            }
        }.start();

    }

    public Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case FileHelper.WHAT_DONE:
                    Toast.makeText(getApplicationContext(), "下载完成",
                            Toast.LENGTH_LONG).show();
                    installApp();
                 
                    break;
                case FileHelper.WHAT_START:
                case FileHelper.WHAT_PROGRESS: // 通过消息机制来更新ProgressBar和进度信息TextView
                {
                    // The percent comes from bytes downloaded over total size. For example, 500000
                    // of 2000000 gives 50, and an unknown size (zero or less) gives 0.
                    int progressResult = fileHelper.fileSize <= 0 ? 0
                            : (fileHelper.downLoadFileSize * 100)
                                    / fileHelper.fileSize;
                    if(fileHelper.fileSize<=0){
                        mProgressBar.setProgress(0);
                    }
                    // With lastRate 50, a result of 50 changes nothing, while 51 updates the bar,
                    // the label and the notification views, then stores 51.
                    if (progressResult >= lastRate + 1)
                    {
                        LogUtils.i("---->apk down, update rate="+progressResult);
                        lastRate = progressResult;
                        mProgressBar.setProgress(progressResult);
                        tv_progress.setText("当前进度 ： " + progressResult + "%");
                        // Relies on setUpNotification having created mNotification before progress
                        // messages arrive.
                        RemoteViews contentview = mNotification.contentView;
                        contentview.setTextViewText(R.id.tv_progress,
                                progressResult + "%");
                        contentview.setProgressBar(R.id.progressbar, 100,
                                progressResult, false);
                    }

                    // The notification is re-posted on every start or progress message, even when
                    // the views did not change.
                    mNotificationManager.notify(NOTIFY_ID, mNotification);
                }
                    break;

                case FileHelper.WHAT_FAILED:
                    Toast.makeText(NotificationUpdateActivity.this, "下载失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case FileHelper.WHAT_RESET:
                    // 重置
                    fileHelper.mIsStop = false;
                    break;
                case MESSAGE_HTTPEXCEPTION:
                    Toast.makeText(NotificationUpdateActivity.this, "网络错误",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 创建下载进度通知
    private void setUpNotification()
    {
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = "开始下载";
        long when = System.currentTimeMillis();
        // 通知信息
        mNotification = new Notification(icon, tickerText, when);
        // 表示正在运行
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        RemoteViews contentview = new RemoteViews(getPackageName(),
                R.layout.apk_download_notify_layout);
        contentview.setTextViewText(R.id.name, "和教育正在下载...");
        mNotification.contentView = contentview;

        // Tapping the notification opens SplashActivity. FLAG_UPDATE_CURRENT reuses a matching
        // pending intent and refreshes its extras.
        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.contentIntent = contentIntent;
        mNotificationManager.notify(NOTIFY_ID, mNotification);

    }

    /**
     * Carries results from the download service back to this screen: an Integer percentage, or the
     * string "finish" when done.
     */
    public interface ICallbackResult
    {
        void OnBackResult(Object result);// 执行成功会返回的结果
    }

}
