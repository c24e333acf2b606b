/*
 * Lets the user change the phone number on their account by entering the current password, a new
 * phone number and an SMS code. The code button checks the typed number locally, then
 * getValidateCode posts a sendSMSCode request. The submit button checks that all three fields are
 * filled, then submit posts updateDn with them. Both requests go through the application's shared
 * request queue tagged with TAG. Each callback hides the progress dialog and shows the server's
 * result or error.
 */
package com.ralsarex.educloud.ah.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtils;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.widget.MyCommonDialog;
import com.ralsarex.lib.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description:手机设置
 */
public class PhoneSettingActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Used as the Volley request tag for both requests this screen queues.
	 */
	private static final String TAG = "PhoneSettingActivity";

	private EditText inputCurPassword;// 当前密码
	private EditText inputPhoneNum;// 输入手机号
	private EditText inputValidateCode;// 验证码
	private Button getValidateCode;// 获取验证码
	private Button submit;// 提交按钮
	private Button back;// 返回按钮
	/**
	 * Reused for every validation prompt and replaced on each click; the OK listeners read this
	 * field, so they dismiss whichever dialog was assigned last.
	 */
	private MyCommonDialog dialog;

	/**
	 * Each icon switches between a focused and a normal drawable as its input field gains or loses
	 * focus.
	 */
	private ImageView curPasswordIcon, phoneIcon, codeIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_setting);
		back = (Button) findViewById(R.id.back);
		inputCurPassword = (EditText) findViewById(R.id.input_cur_passsword);
		inputPhoneNum = (EditText) findViewById(R.id.input_phone_num);
		inputValidateCode = (EditText) findViewById(R.id.input_validate_code);
		getValidateCode = (Button) findViewById(R.id.input_validate_code_btn);
		submit = (Button) findViewById(R.id.submit);

		curPasswordIcon = (ImageView) findViewById(R.id.image1);
		phoneIcon = (ImageView) findViewById(R.id.image2);
		codeIcon = (ImageView) findViewById(R.id.image3);

		// The three focus listeners only swap icons and do not touch the entered text.
		inputCurPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					curPasswordIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_cur_pwd__focus));
				} else {
					curPasswordIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_cur_pwd));
				}
			}
		});

		inputPhoneNum.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					phoneIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_phone_num_focus));
				} else {
					phoneIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_phone_num));
				}
			}
		});

		inputValidateCode.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					codeIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_cur_pwd__focus));
				} else {
					codeIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.pic_cur_pwd));
				}
			}
		});


		// All three buttons share this activity's onClick, which dispatches on the view id.
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		getValidateCode.setOnClickListener(this);
		setTitle("手机设置");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			String curPwd = inputCurPassword.getText().toString().trim();
			String phoneNum = inputPhoneNum.getText().toString().trim();
			String code = inputValidateCode.getText().toString().trim();
			// Checks run in order: password first, then phone and code together, so one prompt
			// covers a missing phone, a missing code or both; the phone format is not checked on
			// this path.
			if (StringUtils.isEmpty(curPwd)) {
				dialog = new MyCommonDialog(PhoneSettingActivity.this,
						"提示消息", "当前密码不能为空", null, "好");
				dialog.setCancelable(true);
				dialog.setOkListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				// Skips showing the prompt if the activity is already finishing, since a dialog
				// cannot be attached to a window that is going away.
				if (!isFinishing()) {
					dialog.show();
				}
			} else if (StringUtils.isEmpty(phoneNum)
					|| StringUtils.isEmpty(code)) {
				dialog = new MyCommonDialog(PhoneSettingActivity.this,
						"提示消息", "您还没有获取验证码", null, "好");
				dialog.setCancelable(true);
				dialog.setOkListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				if (!isFinishing()) {
					dialog.show();
				}
			} else {
				submit();
			}
			break;
		case R.id.back:
			finish();
			break;

		case R.id.input_validate_code_btn:
			String phone = inputPhoneNum.getText().toString().trim();
			// A number must be non-empty and pass StringUtils.isMobileNO before any SMS request is
			// sent.
			if (StringUtils.isEmpty(phone)) {
				dialog = new MyCommonDialog(PhoneSettingActivity.this,
						"提示消息", "手机号不可为空", null, "好");
				dialog.setCancelable(true);
				dialog.setOkListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				if (!isFinishing()) {
					dialog.show();
				}
			} else if (!StringUtils.isMobileNO(phone)) {
				dialog = new MyCommonDialog(PhoneSettingActivity.this,
						"提示消息", "手机号输入不正确", null, "好");
				dialog.setCancelable(true);
				dialog.setOkListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				if (!isFinishing()) {
					dialog.show();
				}
			} else {
				getValidateCode();
			}
			break;
		}
	}

	/**
	 * 提交保存
	 */
	public void submit() {
		// The code button stays disabled while the update is pending and is re-enabled in both the
		// success and the error callback.
		ProgressDialogUtils.showProgressDialog("正在验证……", this, false);
		getValidateCode.setEnabled(false);
		Map<String, String> params = new HashMap<String, String>();
		String curPwd = inputCurPassword.getText().toString().trim();
		String phoneNum = inputPhoneNum.getText().toString().trim();
		String smsCode = inputValidateCode.getText().toString().trim();

		// commandtype names the server operation; the other three values are the trimmed field
		// contents read again at send time.
		params.put("commandtype", "updateDn"); // 方法名
		params.put("pwd", curPwd);
		params.put("phone", phoneNum);
		params.put("smsCode", smsCode);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL, Method.POST, params, true,

				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						getValidateCode.setEnabled(true);
						// optInt returns 0 when "ret" is absent, so a response without that key is
						// also shown as success; any other value shows the server's msg text.
						if (response.optInt("ret") == 0) {
							UIUtilities.showToast(PhoneSettingActivity.this,
									"修改手机号码成功！");
						} else {
							UIUtilities.showToast(PhoneSettingActivity.this,
									response.optString("msg"));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						getValidateCode.setEnabled(true);
						StatusUtils.handleError(error, PhoneSettingActivity.this);
					}
				});
		// Tagged with TAG so requests from this screen can be found in the shared queue by that
		// tag.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	public void getValidateCode() {

		ProgressDialogUtils.showProgressDialog("正在获取验证码……", this, false);
		Map<String, String> params = new HashMap<String, String>();

		params.put("commandtype", "sendSMSCode");
		// The account name is sent here, not the phone typed on screen; the typed number is only
		// checked locally before this call.
		params.put("account", getAccountName());
		params.put("smsType", String.valueOf(4));

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_sendSMSCode, Method.POST, params, false,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only the progress dialog is cleared here, because this request does not
						// disable any button.
						ProgressDialogUtils.dismissProgressBar();

						LogUtils.e("验证码=== " + response.toString());
						if (response.optInt("ret") == 0) {
							UIUtilities.showToast(PhoneSettingActivity.this,
									"验证码发送成功");
						} else {
							UIUtilities.showToast(PhoneSettingActivity.this,
									response.optString("msg"));
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, PhoneSettingActivity.this);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
}
