/*
 * Shows the details of one received message, chosen by the id and message-type extras passed by
 * the launching intent. onCreate reads the extras, sets the type label, records the current year
 * and month, and then calls fetchWorkNoticeDetail. That method posts getMessageDetail with the id,
 * the type and a yyyyMM time string. When ret is 0, the response is parsed into a WorkNoticeDetail
 * that fills the content, time, sender and phone views. Network errors go to StatusUtils; a
 * non-zero ret leaves the views unchanged.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.WorkNoticeDetail;
import com.ralsarex.educloud.ah.fragment.WorkNoticeFragment;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.lib.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkNoticeDetailActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "WorkNoticeDetailActivity";
	private Button back;
	private TextView messageContent;//通知内容(则是作业内容)
	private TextView recvTime;// 通知或作业发送时间
	private TextView sendUserName;// 发送教师名称
	private TextView sendPhone;// 发送教师联系方式
	private TextView sendTypeTv; // 智能通知类型
	/**
	 * Read from the intent extra; the code below calls equals on it, so it must be present.
	 */
	private String mMessageType; //短信类型：2通知 3评语 4成绩 6回复 14作业
	private Time time;
	private int year;
	private int month;
	private String mId;

	public static String SMSMESSAGETYPE_HOMEWORK =String.valueOf(14);//作业条
	public static String SMSMESSAGETYPE_NOTICE = String.valueOf(2);//通知条
	public static String SMSMESSAGETYPE_COMMENT = String.valueOf(3);//评语
	public static String SMSMESSAGETYPE_TOUPIAO = String.valueOf(10);//投票

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_notice_detail);
		setTitle("详情");
		Intent i = getIntent();
		mId = i.getStringExtra(WorkNoticeFragment.KEY_WORK_NOTICE_ID);//通知
		mMessageType = i.getStringExtra(WorkNoticeFragment.KEY_SMS_MESSAGE_TYPE);
		recvTime = (TextView) findViewById(R.id.recvTime);
		messageContent = (TextView) findViewById(R.id.messageContent);
		sendUserName = (TextView) findViewById(R.id.sendUserName);
		sendPhone = (TextView) findViewById(R.id.sendUserPhone);
		back = (Button) findViewById(R.id.back);
		sendTypeTv = (TextView) findViewById(R.id.messageType);

		back.setOnClickListener(this);
		// android.text.format.Time gives month as 0 to 11, so one is added when building the
		// request's time string.
		time = new Time();
		time.setToNow();
		year = time.year;
		month = time.month;

		// Any other type value, such as 10, matches no branch and leaves the label as the layout
		// sets it.
		if (mMessageType.equals("2")) {// 通知
			sendTypeTv.setText("通知");
		} else if (mMessageType.equals("3")) {// 评语
			sendTypeTv.setText("评语");
		} else if (mMessageType.equals("4")) {// 成绩
			sendTypeTv.setText("成绩");
		} else if (mMessageType.equals("14")) {// 作业
			sendTypeTv.setText("作业");
		} else if (mMessageType.equals("6")) {// 回复
			sendTypeTv.setText("回复");
		}

		fetchWorkNoticeDetail();
	}

	private void fetchWorkNoticeDetail() {
		String time ="";
		// Zero-pads single-digit months: month 8 gives year followed by "09", while month 9 gives
		// year followed by "10".
		if (month < 9) {
			time = year + "0" + (month + 1);
		} else {
			time = year + "" + (month + 1);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getMessageDetail");
		params.put("id", mId);
		params.put("type", "1");
		params.put("smsMessageType", mMessageType);
		params.put("time", time);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_getMessageDetail, Method.POST, params, true,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d("TAG," + response);
						// Views are filled only when ret is 0; optInt also yields 0 when "ret" is
						// missing.
						if (response.optInt("ret") == 0) {
							WorkNoticeDetail notice = WorkNoticeDetail
									.parseJSON(response);
							messageContent.setText(notice.getMsgContent());
							// The send time is shown through WorkNoticeFragment.dayForWeek only
							// when it is non-empty; otherwise recvTime keeps its previous text.
							if (!StringUtil
									.isNullOrEmpty(notice.getSendTime())) {
								recvTime.setText(WorkNoticeFragment
										.dayForWeek(notice.getSendTime()));
							}

							sendUserName.setText(notice.getSendName());
							sendPhone.setText(notice.getSendPhone());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error,
								WorkNoticeDetailActivity.this);
					}
				});
		// Queued under TAG in the application's shared Volley queue.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
