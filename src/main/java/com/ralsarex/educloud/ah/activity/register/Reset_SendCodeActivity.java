/*
 * Reuses the whole send-code screen for password recovery, overriding only the SMS type (2 instead
 * of 1), the title and where the running instance is stored.
 */
package com.ralsarex.educloud.ah.activity.register;

import com.ralsarex.educloud.ah.parent.R;

/**
 * @Description:找回密码第一步：输入手机号，获取验证码（同注册的第一步，短信类型不同）
 */
public class Reset_SendCodeActivity extends Register_SendCodeActivity {

	/** 短信类型：找回密码 */
	public static final int SMS_TYPE = 2;

	public static Reset_SendCodeActivity instance;

	@Override
	protected int getSmsType() {
		return SMS_TYPE;
	}

	@Override
	protected int getTitleRes() {
		return R.string.reset_title;
	}

	@Override
	protected void setInstance(Register_SendCodeActivity activity) {
		// The cast holds because the base class passes only this or null, and null casts to null.
		instance = (Reset_SendCodeActivity) activity;
	}
}
