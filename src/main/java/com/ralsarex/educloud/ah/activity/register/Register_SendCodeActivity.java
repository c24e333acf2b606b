/*
 * Collects a phone number, checks it on the device, and asks the server to send an SMS code. On
 * success it opens Validate_SmsActivity with the number and the SMS type. onCreate builds the
 * screen and fills in the number from the PHONE extra if one was passed. onClick validates the
 * input and calls getValidateCode, which hands the request to StepRequest.post. Subclasses change
 * only the SMS type, the title and which static instance field is set, through the three protected
 * hooks.
 */
package com.ralsarex.educloud.ah.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description:注册第一步：输入手机号，获取验证码
 */
public class Register_SendCodeActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "Register_SendCodeActivity";

	/** 短信类型：注册 */
	public static final int SMS_TYPE = 1;

	public static Register_SendCodeActivity instance;

	private EditText inputPhoneNum;// 手机号
	private Button getCode;// 获取验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Goes through the overridable hook, so a subclass records itself in its own static field
		// rather than in this one.
		setInstance(this);
		setContentView(R.layout.activity_register_send_code);
		((TextView) findViewById(R.id.title)).setText(getTitleRes());
		inputPhoneNum = (EditText) findViewById(R.id.input_phone_num);
		getCode = (Button) findViewById(R.id.get_code);

		// 带入的手机号（登录时服务器要求注册的手机号）
		String phone = getIntent().getStringExtra("PHONE");
		if (phone != null) {
			inputPhoneNum.setText(phone);
		}

		findViewById(R.id.back).setOnClickListener(this);
		getCode.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it does not keep holding a finished activity.
		setInstance(null);
	}

	protected int getSmsType() {
		return SMS_TYPE;
	}

	protected int getTitleRes() {
		return R.string.register_title;
	}

	protected void setInstance(Register_SendCodeActivity activity) {
		instance = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.get_code:
			// The text is trimmed first, so a number with spaces around it passes, and input made
			// only of spaces gets the empty message rather than the format message.
			String phone = inputPhoneNum.getText().toString().trim();
			if (phone.length() == 0) {
				UIUtilities.showToast(this, "手机号不能为空");
			} else if (!Utils.isPhoneNumber(phone)) {
				UIUtilities.showToast(this, "请输入正确的手机号码");
			} else {
				getValidateCode(phone);
			}
			break;
		}
	}

	/**
	 * 获取验证码，成功后进入输入验证码界面
	 */
	private void getValidateCode(final String phone) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendSMSCode");
		params.put("account", phone);
		params.put("smsType", String.valueOf(getSmsType()));
		// The Runnable runs only when the server answers ret 0; on any error StepRequest shows the
		// message and the user stays on this screen.
		StepRequest.post(this, Consts.SERVER_sendSMSCode, params, "正在获取验证码……", TAG, new Runnable() {
			@Override
			public void run() {
				UIUtilities.showToast(Register_SendCodeActivity.this, "验证码发送成功");
				Intent i = new Intent(Register_SendCodeActivity.this, Validate_SmsActivity.class);
				i.putExtra("PHONE", phone);
				// Calls the hook again, so the next screen gets 2 when this is the reset subclass
				// and chooses its title from that.
				i.putExtra("TYPE", getSmsType());
				startActivity(i);
			}
		});
	}
}
