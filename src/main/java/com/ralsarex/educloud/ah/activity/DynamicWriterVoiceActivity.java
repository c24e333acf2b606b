/*
 * Records a voice clip while a button is held and uploads it as a class dynamic attachment.
 * Pressing the button picks a new .spx path, starts the recorder on its own thread and starts a
 * ticker thread. Every 200 ms the ticker posts a message to a handler on the UI thread, which
 * redraws the volume image; when the time limit is reached, that handler stops and sends the clip
 * instead. Releasing the button stops the recorder and uploads the file after a delay, unless the
 * clip is too short or the finger slid above the button. The static RECORD_STATE, recordTime and
 * voiceValue are shared by the touch handler, the ticker thread and its handler, and their state
 * checks decide which of them sends.
 */
package com.ralsarex.educloud.ah.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gauss.speex.recorder.SpeexPlayer;
import com.gauss.speex.recorder.SpeexRecorder;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.http.ParamItem;
import com.ralsarex.educloud.ah.http.WDJsonObjectMultipartRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.lib.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 写动态-语音(语音日记)
 * 
 */
public class DynamicWriterVoiceActivity extends BaseActivity {

    private static String TAG = "DynamicWriterVoiceActivity";
    private static String CLAZZ_ID = "clazz_id";
    private static String CLAZZ_NAME = "clazz_name";
    private static String FROM = "from";
    /**
     * Used with a 200 ms tick in recordTicker: 15 s is about 75 ticks. Setting it to 0 skips the
     * cutoff check entirely.
     */
    private static int MAX_TIME = 15; // 最长录制时间，单位秒，0为无时间限制
    private static int MIN_TIME = 1; // 最短录制时间，单位秒，0为无时间限制
    private static int RECORD_NO = 0; // 不在录音
    private static int RECORD_ING = 1; // 正在录音
    private static int RECORD_ED = 2; // 完成录音
    /**
     * Static, so its value carries over to any new instance of the activity. A press moves it from
     * RECORD_NO or RECORD_ED to RECORD_ING. A stop by release or by the time limit sets RECORD_ED,
     * and only a clip rejected as too short sets it back to RECORD_NO.
     */
    private static int RECORD_STATE = 0; // 录音的状态
    /**
     * Set to zero at the start of each ticker run, so it measures only the current press. Both the
     * release path and the time-limit handler compare it with MIN_TIME.
     */
    private static float recordTime = 0.0f; // 录音的时间
    /**
     * Holds the volume last read from the recorder in setDialogImage, and is set to zero after a
     * clip is stopped. While the recorder is null, the stored value is what decides the image.
     */
    private static double voiceValue = 0.0; // 麦克风获取的音量值
    private ImageView voice_image;
    private ImageButton voice_btn;
    private TextView voice_text;
    private ProgressDialog mProgressDialog;

    private String classname; // 班级名称
    private long clazz_id; // 班级id
    private TextView vTitle; // title文本显示控件

    Timer mTimer = null; // 计时器
    TimerTask mTimerTask = null; // 计时器任务
    private Thread recordThread;
    /**
     * Set to false on each press. ACTION_MOVE sets it to true while the finger is on or above the
     * button's top edge, and showWarnToast also sets it. While it is true, release does not upload
     * and each tick shows the cancel image and text.
     */
    private Boolean cancelSend; // 标识是否出于取消发送状态
    // 同步通知
    private CheckBox mCheckBox;
    /**
     * The value 3 forces the sync-notice checkbox on and stops the user from changing it.
     */
    private int from;
    private TextView synNoticeText;
    private LinearLayout syn_notice_layout;

    int index = 1;
    /**
     * Created on a press only when null, and set to null whenever recording stops, so each
     * recording after a stop gets a new recorder for that press's path.
     */
    SpeexRecorder recorderInstance = null;
    SpeexPlayer splayer = null;
    /**
     * Set on every press and read by sendVoice when it runs, not when the upload was scheduled.
     */
    private String voicePath;

    /**
     * Starts this screen for a result with DynamicNoticeListActivity.REQUEST_CODE. Only a
     * successful upload sets RESULT_OK, so a plain back press returns the platform's default
     * cancelled result.
     */
    public static void startIntent(Activity context, String className, long classId,
            int from) {
        Intent in = new Intent(context, DynamicWriterVoiceActivity.class);
        in.putExtra(CLAZZ_NAME, className);
        in.putExtra(CLAZZ_ID, classId);
        in.putExtra(FROM, from);
        context.startActivityForResult(in, DynamicNoticeListActivity.REQUEST_CODE);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_writer_voice);
        vTitle = (TextView) findViewById(R.id.title);
        mCheckBox = (CheckBox) findViewById(R.id.syn_notice_box);
        synNoticeText = (TextView) findViewById(R.id.syn_notice_text);
        syn_notice_layout = (LinearLayout) findViewById(R.id.syn_notice_layout);
        // The sync-notice row is shown only for user type 1. sendVoice still reads the checkbox
        // for every user type except 3.
        if (mApp.getDefaultAccount().getUserType() == 1) {
            syn_notice_layout.setVisibility(View.VISIBLE);
        } else {
            syn_notice_layout.setVisibility(View.GONE);
        }
        voice_image = (ImageView) findViewById(R.id.voice_image);
        voice_btn = (ImageButton) findViewById(R.id.voice_image_btn);
        voice_text = (TextView) findViewById(R.id.voice_text);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until code here or the upload's response or
            // error listener dismisses it.
            mProgressDialog.setCancelable(false);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vTitle.setText("声音");
        Bundle bundle = getIntent().getExtras();
        // Without extras no touch listener is set, so pressing the button records nothing. A
        // missing class id becomes 0.
        if (bundle != null) {
            clazz_id = bundle.getLong(CLAZZ_ID, 0);
            from = bundle.getInt(FROM);
            // With from equal to 3 the box is checked and locked. sendVoice then sends notice_sync
            // 0, unless the user type is 3.
            if (from == 3) {
                mCheckBox.setChecked(true);
                mCheckBox.setClickable(false);
                mCheckBox.setButtonDrawable(R.drawable.login_ck_on2);
                synNoticeText.setTextColor(0xff818076);
            }
            voice_btn.setOnTouchListener(new View.OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            voice_btn
                                    .setBackgroundResource(R.drawable.voice_image_btn_pressed);
                            // The file name is the login name plus the time to the second, so two
                            // presses within the same second get the same path.
                            voicePath = getVoicePath();

                            splayer = new SpeexPlayer(voicePath);
                            splayer.endPlay();
                            cancelSend = false;
                            // A press that arrives while the state is already RECORD_ING starts no
                            // second recorder or ticker.
                            if (RECORD_STATE != RECORD_ING) {
                                RECORD_STATE = RECORD_ING;
                                try {
                                    LogUtils.e("=========start====voideName==============："
                                            + voicePath);
                                    if (recorderInstance == null) {
                                        recorderInstance = new SpeexRecorder(voicePath);
                                    }
                                    // The recorder and ticker threads are never joined. They are
                                    // stopped only through setRecording(false) and the
                                    // RECORD_STATE field.
                                    Thread th = new Thread(recorderInstance);
                                    th.start();
                                    recorderInstance.setRecording(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                startRecordTicker();
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            LogUtils.e("ACTION_UP===========" + event.getY());
                            // Both runnables are posted to the UI thread's queue and run in order.
                            // The dialog check in the first one therefore still sees RECORD_ING
                            // before the second one changes the state.
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    voice_text.setText("按住录音");
                                    voice_text.setTextColor(Color.WHITE);
                                    voice_btn
                                            .setBackgroundResource(R.drawable.voice_image_btn);
                                    voice_image.setImageResource(R.drawable.voice_image_fly0);
                                    mProgressDialog.setMessage("正在处理");
                                    // The processing dialog is skipped when the press ended in
                                    // cancel mode, or when the MAX_TIME handler already stopped
                                    // (and sent) the recording.
                                    if (!cancelSend && RECORD_STATE == RECORD_ING && !mProgressDialog.isShowing()) {
                                        mProgressDialog.show();
                                    }
                                }
                            });

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the MAX_TIME handler already stopped recording, the state
                                    // is RECORD_ED and releasing does nothing here.
                                    if (RECORD_STATE == RECORD_ING) {
                                        RECORD_STATE = RECORD_ED;
                                        recorderInstance.setRecording(false);
                                        recorderInstance = null;
                                        // recordTime grows 0.2 per tick, so at least 5 ticks must
                                        // pass, e.g. 0.8 s is rejected.
                                        if (recordTime < MIN_TIME) {   //录音不能少于一秒
                                            // The first posted runnable has already shown the
                                            // dialog for any press that was not cancelled, so it
                                            // must be dismissed here when the clip is rejected.
                                            if (mProgressDialog.isShowing()){
                                                mProgressDialog.dismiss();
                                            }
                                            showWarnToast();
                                            // Reset to RECORD_NO after a rejected clip. A
                                            // cancelled clip instead stays at RECORD_ED and is
                                            // never uploaded.
                                            RECORD_STATE = RECORD_NO;
                                        } else if (!cancelSend) {
                                            try {
                                                LogUtils.e("=========end====voideName==============："
                                                                + voicePath);
                                                // The recorder was told to stop above. The file
                                                // at voicePath is uploaded 2 s later, under
                                                // the processing dialog, without holding the UI.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sendVoice();
                                                    }
                                                }, 2000);
                                                // Returns the level to silence, so a later redraw
                                                // without a recorder shows the quietest image.
                                                voiceValue = 0.0;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Cleared for every stop handled here, including right
                                        // after showWarnToast set it, so the next press starts in
                                        // send mode.
                                        cancelSend = false;
                                    }
                                }
                            });
                            break;

                        case MotionEvent.ACTION_MOVE:
                            LogUtils.e("ACTION_MOVE===========" + event.getY());
                            // getY is measured from the button's top edge. For example, y = -30
                            // marks the press as cancelled, and sliding back to y = 10 clears the
                            // cancel.
                            if (event.getY() > 0) {
                                cancelSend = false;
                            } else {
                                cancelSend = true;
                            }
                            break;

                        default:
                            break;
                    }
                    // Returning false lets the button's own touch handling run as well. Because
                    // the button is clickable, it consumes ACTION_DOWN, which keeps MOVE and UP
                    // events coming to this listener.
                    return false;
                }
            });
        }
    }

    /**
     * Posts the file at voicePath as a multipart request to Consts.SERVER_URL with type 2 and the
     * class id. Its callers show the processing dialog, and both listeners here dismiss it. A
     * result of 1 returns RESULT_OK and closes the screen. Any other result only shows a failure
     * toast and leaves the screen open for another try.
     */
    protected void sendVoice() {        
        mProgressDialog.setMessage("正在发送语音");
        File file = new File(voicePath);
        List<ParamItem> params = new ArrayList<ParamItem>();
        params.add(new ParamItem("commandtype", "senddynamicattachment", 1));
        params.add(new ParamItem("type", 2, 1));
        params.add(new ParamItem("clazz_id", clazz_id,
                1));
        // User type 3 always sends -1. Every other type sends 0 when the box is checked and -1
        // when it is not.
        if (mApp.getDefaultAccount().getUserType() == 3) {
            params.add(new ParamItem("notice_sync", -1, 1));
        } else {
            params.add(new ParamItem("notice_sync", Integer.valueOf(mCheckBox.isChecked() ? 0
                    : -1), 1));
        }
        params.add(new ParamItem("fileupload", file, 2));
        WDJsonObjectMultipartRequest mRequest = new WDJsonObjectMultipartRequest(
                Consts.SERVER_URL, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.i(TAG + ":response=" + response);
                        mProgressDialog.dismiss();
                        if (response.optInt("result") == 1) {
                            Toast.makeText(
                                    DynamicWriterVoiceActivity.this.getBaseContext(),
                                    "发送成功", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(
                                    DynamicWriterVoiceActivity.this.getBaseContext(),
                                    "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressDialog.dismiss();
                        StatusUtils.handleError(error, DynamicWriterVoiceActivity.this);
                    }
                });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Builds the path as the workspace voice directory, then the login name, an underscore, the
     * local time as yyyyMMddHHmmss and the .spx extension. Nothing in this method creates the file
     * or the directory.
     */
    private String getVoicePath() {
        String fileURL = mApp.getWorkspaceVoice().getAbsolutePath();
        SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String ly_time = aSimpleDateFormat.format(Calendar.getInstance().getTime());
        fileURL = fileURL + "/" + mApp.getDefaultAccount().getLoginname() + "_"
                + ly_time + ".spx";
        LogUtils.i("=============fileURL:" + fileURL);
        return fileURL;
    }

    /**
     * Shows a centred custom toast with the too-short icon and text, then sets cancelSend. The
     * release path clears that flag again right after. After a time-limit stop the flag stays true
     * until the next press resets it.
     */
    void showWarnToast() {

        Toast toast = new Toast(this);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);

        // 定义一个ImageView
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.voice_to_short); // 图标

        TextView mTv = new TextView(this);
        mTv.setText("时间太短   录音失败");
        mTv.setTextSize(14);
        mTv.setTextColor(Color.WHITE);// 字体颜色

        // 将ImageView和ToastView合并到Layout中
        linearLayout.addView(imageView);
        linearLayout.addView(mTv);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundResource(R.drawable.record_bg);// 背景图片

        toast.setView(linearLayout);
        toast.setGravity(Gravity.CENTER, 0, 0);// 设置Toast显示位置，居中

        toast.show();

        // 改变状态
        cancelSend = true;
    }

    @SuppressWarnings("unused")
    private String getAmrPath() {
        File file = new File(Environment.getExternalStorageDirectory(), "my/voice.amr");
        return file.getAbsolutePath();
    }

    /**
     * Each call starts a new ticker thread. The touch handler calls it only when it moves the
     * state to RECORD_ING.
     */
    void startRecordTicker() {
        recordThread = new Thread(recordTicker);
        recordThread.start();
    }

    private Runnable recordTicker = new Runnable() {

        // Created along with the activity on the UI thread, so every message runs there and may
        // touch views. Message 0 means the time limit was reached, and message 1 is a redraw tick.
        Handler imgHandle = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 0 keeps arriving until the state leaves RECORD_ING. Only the first
                    // one does anything, because each later one sees RECORD_ED.
                    case 0:
                        // Stops the recorder only if release has not already done so. The state
                        // becomes RECORD_ED, so a later release neither sends nor shows a dialog.
                        if (RECORD_STATE == RECORD_ING) {
                            RECORD_STATE = RECORD_ED;
                            voice_image.setImageResource(R.drawable.voice_image_fly0);
                            try {
                                recorderInstance.setRecording(false);
                                recorderInstance = null;
                                cancelSend = false;
                                voiceValue = 0.0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (recordTime < MIN_TIME) {
                                showWarnToast();
                                RECORD_STATE = RECORD_NO;
                                return;
                            } else {
                                // The recording reached MAX_TIME: it is sent as it is, under
                                // the dialog that the upload's handlers dismiss.
                                mProgressDialog.show();
                                sendVoice();
                            }
                        }
                        break;
                    case 1:
                        setDialogImage();
                        break;
                }
            }
        };

        @Override
        public void run() {

            // Loops while RECORD_STATE is RECORD_ING. The loop ends only when the UI thread
            // changes the state, either on release or on message 0.
            recordTime = 0.0f;
            while (RECORD_STATE == RECORD_ING) {
                // Once the limit is reached, message 0 is sent on every pass without sleeping
                // until the handler changes RECORD_STATE.
                if (recordTime >= MAX_TIME && MAX_TIME != 0) {
                    imgHandle.sendEmptyMessage(0);
                } else {
                    try {
                        Thread.sleep(200);
                        recordTime += 0.2;
                        // Checked again after the sleep, so no redraw is queued once the press was
                        // released or cut off during those 200 ms.
                        if (RECORD_STATE == RECORD_ING) {
                            imgHandle.sendEmptyMessage(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Runs on the UI thread once per tick. In cancel mode it shows the unsend image with red text.
     * Otherwise it maps the current volume to one of the fly images.
     */
    void setDialogImage() {
        if (cancelSend) {
            voice_image.setImageResource(R.drawable.voice_image_unsend);
            voice_text.setText(R.string.chat_vodio_dialog_down);
            voice_text.setTextColor(Color.RED);// 字体颜色
        } else {
            voice_text.setText(R.string.chat_vodio_dialog_up);
            voice_text.setTextColor(Color.WHITE);
            // Once the recorder has been released, the last stored voiceValue is used instead of a
            // fresh reading.
            if (recorderInstance != null)
                voiceValue = recorderInstance.value;
            LogUtils.e("====" + voiceValue);
            // For example, a volume of 1.5 shows fly0, 4.5 shows fly1, 8 shows fly2, 24 shows fly4
            // and 40 shows fly6.
            if (voiceValue <= 2.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly0);
            } else if (voiceValue > 2.0 && voiceValue <= 6.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly1);
            } else if (voiceValue > 6.0 && voiceValue <= 10.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly2);
            } else if (voiceValue > 14.0 && voiceValue <= 18.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly3);
            } else if (voiceValue > 22.0 && voiceValue <= 26.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly4);
            } else if (voiceValue > 30.0 && voiceValue <= 34.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly5);
            } else if (voiceValue > 34.0) {
                voice_image.setImageResource(R.drawable.voice_image_fly6);
            }
        }
    }
}
