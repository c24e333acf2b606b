/*
 * Shows the detail of one message. onCreate reads the message id and type from the intent, labels
 * the type, and posts a getMessageDetail request stamped with the current year and month. A
 * response with ret 0 fills in the content, send time, name and phone. Login type 1 gets the 发给
 * label, the recipient's name and request type 2. Any other login type gets 来自, the sender's name
 * and request type 1.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.WorkNoticeDetail;
import com.ralsarex.educloud.ah.fragment.GradeCommentFragment;
import com.ralsarex.educloud.ah.fragment.WorkNoticeFragment;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 成绩评语详情
 * 
 */
public class GradeCommentDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GradeCommentDetailActivity";

    /**
     * These string codes match the type values compared in onCreate: 14, 2 and 3 are labelled
     * there, but 10 is not.
     */
    public static String SMSMESSAGETYPE_HOMEWORK = String.valueOf(14);

    public static String SMSMESSAGETYPE_NOTICE = String.valueOf(2);

    public static String SMSMESSAGETYPE_COMMENT = String.valueOf(3);

    public static String SMSMESSAGETYPE_TOUPIAO = String.valueOf(10);

    private Time time; // 时间对象
    private TextView recvTime;
    private TextView messageContent;
    private Button back;
    private TextView sendUserName;
    private TextView sendPhone;
    private TextView sendTypeTv;
    private TextView isFromOrRecv; // 发送或来自
    private String mId;
    private String mMessageType;
    private String type;
    /**
     * month is 0-based, as in android.text.format.Time, so January is 0. fetchWorkNoticeDetail
     * adds 1 before sending it.
     */
    private int year, month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_notice_detail);
        setTitle("详情");
        Intent i = getIntent();
        mId = i.getStringExtra(GradeCommentFragment.KEY_WORK_NOTICE_ID);
        // The intent must carry this extra, because onCreate calls equals on it right away.
        mMessageType = i.getStringExtra(GradeCommentFragment.KEY_SMS_MESSAGE_TYPE);
        type = i.getStringExtra("type");
        recvTime = (TextView) findViewById(R.id.recvTime);
        messageContent = (TextView) findViewById(R.id.messageContent);
        sendUserName = (TextView) findViewById(R.id.sendUserName);
        sendPhone = (TextView) findViewById(R.id.sendUserPhone);
        back = (Button) findViewById(R.id.back);
        sendTypeTv = (TextView) findViewById(R.id.messageType);
        isFromOrRecv = (TextView) findViewById(R.id.isFromOrRecv);
        back.setOnClickListener(this);
        time = new Time();
        time.setToNow();// 获取系统时间
        year = time.year;
        month = time.month;
        if (getLoginType() == 1) {
            isFromOrRecv.setText("发给:");
        } else {
            isFromOrRecv.setText("来自");
        }
        // A type other than 2, 3, 4, 14 or 6 leaves the layout's default text in place.
        if (mMessageType.equals("2")) {
            sendTypeTv.setText("通知");
        } else if (mMessageType.equals("3")) {
            sendTypeTv.setText("评语");
        } else if (mMessageType.equals("4")) {
            sendTypeTv.setText("成绩");
        } else if (mMessageType.equals("14")) {
            sendTypeTv.setText("作业");
        } else if (mMessageType.equals("6")) {
            sendTypeTv.setText("回复");
        }
        fetchWorkNoticeDetail();
    }

    /**
     * 拉取作业通知详情的数据
     */
    private void fetchWorkNoticeDetail() {
        String time;
        // The 1-based month is padded to two digits after the four-digit year. For example, month
        // 2 gives the suffix 03 and month 11 gives 12.
        if (month < 9) {
            time = year + "0" + String.valueOf(month + 1);
        } else {
            time = year + "" + String.valueOf(month + 1);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "getMessageDetail");
        params.put("id", mId);
        if (getLoginType() == 1) {
            params.put("type", String.valueOf(2));
        } else {
            params.put("type", String.valueOf(1));
        }
        params.put("smsMessageType", mMessageType);
        params.put("time", time);
        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_getMessageDetail, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Only ret 0 fills the views. Any other ret leaves them as the layout set
                        // them and shows no message.
                        if (response.optInt("ret") == 0) {
                            WorkNoticeDetail notice = WorkNoticeDetail.parseJSON(response);
                            messageContent.setText(notice.getMsgContent());
                            // The send time is shown only when it is not empty, and it is
                            // formatted through WorkNoticeFragment.dayForWeek.
                            if (!StringUtil.isNullOrEmpty(notice.getSendTime())) {
                                recvTime.setText(WorkNoticeFragment
                                        .dayForWeek(notice.getSendTime()));
                            }
                            // The name shown follows the same login-type rule as the 发给/来自 label,
                            // but the phone is always the sender's.
                            if (getLoginType() == 1) {
                                sendUserName.setText(notice.getRecvName());
                            } else {
                                sendUserName.setText(notice.getSendName());
                            }
                            sendPhone.setText(notice.getSendPhone());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        StatusUtils.handleError(error, GradeCommentDetailActivity.this);
                    }
                });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            default:
                break;
        }
    }

}
