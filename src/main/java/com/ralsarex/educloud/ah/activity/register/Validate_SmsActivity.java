/*
 * Second step, shared by registration and password reset. It shows where the code was sent, takes
 * the SMS code, and has the server check it against the phone and type from the intent. On success
 * it moves to InputPasswordActivity, passing PHONE, TYPE and the checked CODE along. The request,
 * progress dialog and error display all go through StepRequest.post.
 */
package com.ralsarex.educloud.ah.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.UIUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description:输入短信验证码（注册、找回密码共用）
 * extras: PHONE 手机号，TYPE 短信类型（1 注册，2 找回密码）
 */
public class Validate_SmsActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "Validate_SmsActivity";

	public static Validate_SmsActivity instance;

	private EditText inputValidateCode;// 验证码
	private String phone;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_validate_sms);
		phone = getIntent().getStringExtra("PHONE");
		// Without a TYPE extra the screen acts as registration (1), and the title below follows
		// from the same value.
		type = getIntent().getIntExtra("TYPE", Register_SendCodeActivity.SMS_TYPE);

		((TextView) findViewById(R.id.title)).setText(
				type == Reset_SendCodeActivity.SMS_TYPE ? R.string.reset_title : R.string.register_title);
		((TextView) findViewById(R.id.text_phone)).setText(
				getString(R.string.register_code_sent_to) + phone);
		inputValidateCode = (EditText) findViewById(R.id.input_validate_code);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only while it still points here, so finishing an older screen after a newer one
		// has started does not wipe the newer reference.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			// Only emptiness is checked here; the code's format and correctness are left to the
			// server.
			String code = inputValidateCode.getText().toString().trim();
			if (code.length() == 0) {
				UIUtilities.showToast(this, "验证码不能为空");
			} else {
				checkCode(code);
			}
			break;
		}
	}

	/**
	 * 向服务器校验验证码，通过后进入设置密码界面
	 */
	private void checkCode(final String code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "checkSMSCode");
		params.put("account", phone);
		// Sends the same type as step one, so the server checks the code against the matching kind
		// of SMS.
		params.put("smsType", String.valueOf(type));
		params.put("smsCode", code);
		StepRequest.post(this, Consts.SERVER_URL, params, "正在验证……", TAG, new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Validate_SmsActivity.this, InputPasswordActivity.class);
				i.putExtra("PHONE", phone);
				i.putExtra("TYPE", type);
				i.putExtra("CODE", code);
				startActivity(i);
			}
		});
	}
}
