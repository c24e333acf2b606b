/*
 * The last step of registration or password reset. It reads the phone, SMS code and type from the
 * intent, checks that both password fields agree, and posts a register or resetPassword command
 * with the password's md5 through StepRequest. On success it closes the earlier steps through
 * their static instance fields, then closes itself. Its own static instance lets other screens
 * reach it while it is alive.
 */
package com.ralsarex.educloud.ah.activity.register;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description:设置密码，完成注册或重置密码
 * extras: PHONE 手机号，TYPE 短信类型（1 注册，2 找回密码），CODE 验证码
 */
public class InputPasswordActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "InputPasswordActivity";

	/**
	 * Cleared in onDestroy only while it still points at this object, so a newer instance that
	 * replaced it is not wiped.
	 */
	public static InputPasswordActivity instance;

	private EditText inputPassword;// 密码
	private EditText inputPasswordAgain;// 确认密码
	private String phone;
	private String code;
	private boolean isReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_input_password);
		phone = getIntent().getStringExtra("PHONE");
		code = getIntent().getStringExtra("CODE");
		// A missing TYPE counts as registration, because the default is the register SMS type;
		// only the reset type switches to reset mode.
		isReset = getIntent().getIntExtra("TYPE", Register_SendCodeActivity.SMS_TYPE)
				== Reset_SendCodeActivity.SMS_TYPE;

		((TextView) findViewById(R.id.title)).setText(
				isReset ? R.string.reset_title : R.string.register_title);
		inputPassword = (EditText) findViewById(R.id.input_password);
		inputPasswordAgain = (EditText) findViewById(R.id.input_password_again);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		case R.id.submit:
			String pwd = inputPassword.getText().toString();
			String pwdAgain = inputPasswordAgain.getText().toString();
			// Only emptiness and equality are checked, with no trimming; for example, "abc" and
			// "abc " are refused as a mismatch.
			if (pwd.length() == 0) {
				UIUtilities.showToast(this, "密码不能为空");
			} else if (!pwd.equals(pwdAgain)) {
				UIUtilities.showToast(this, "两次输入的密码不一致");
			} else {
				submit(pwd);
			}
			break;
		}
	}

	/**
	 * 提交新密码（md5），成功后回到登录界面
	 */
	private void submit(String pwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("commandtype", isReset ? "resetPassword" : "register");
		params.put("account", phone);
		// The password is sent as its md5 only, and the phone number serves as the account.
		params.put("password", Utilities.md5(pwd));
		params.put("smsCode", code);
		// The Runnable holds the success path: a toast chosen by isReset, then finishAll.
		StepRequest.post(this, Consts.SERVER_URL, params, "正在提交……", TAG, new Runnable() {
			@Override
			public void run() {
				UIUtilities.showToast(InputPasswordActivity.this, isReset ? "密码重置成功，请登录" : "注册成功，请登录");
				finishAll();
			}
		});
	}

	/** 关闭注册/找回密码的各个界面，回到登录界面 */
	private void finishAll() {
		// Each null check lets the same code serve both flows, whichever earlier screens are still
		// open.
		if (Register_SendCodeActivity.instance != null) {
			Register_SendCodeActivity.instance.finish();
		}
		if (Reset_SendCodeActivity.instance != null) {
			Reset_SendCodeActivity.instance.finish();
		}
		if (Validate_SmsActivity.instance != null) {
			Validate_SmsActivity.instance.finish();
		}
		// This screen closes last, after the earlier ones.
		finish();
	}
}
