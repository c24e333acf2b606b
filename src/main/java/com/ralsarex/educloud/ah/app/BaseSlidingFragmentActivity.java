/*
 * Base for the main screen with a sliding menu. It fetches the application in onCreate, reports
 * resume and pause to Umeng analytics, and exposes the current account's name and type. It also
 * serves as an IM callback whose onSuccess and onError do nothing unless a subclass overrides
 * them.
 */
package com.ralsarex.educloud.ah.app;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.utils.L;
import com.umeng.analytics.MobclickAgent;

import info.emm.messenger.VYCallBack;

/**
 * 带侧滑菜单的页面基类（主页面）。
 * 作为即时通讯登录的回调（VYCallBack），子类按需覆盖 onSuccess/onError。
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity implements VYCallBack {

	/** 应用实例*/
	protected BaseApplication mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(this, "onCreate()");
		mApp = BaseApplication.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the analytics session covers each period the
		// screen is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 当前（默认）帐号 */
	public AccountData getCurAccount() {
		return BaseApplication.getInstance().getDefaultAccount();
	}

	/** 当前帐号的登录名，没有帐号时为 null */
	public String getAccountName() {
		AccountData account = getCurAccount();
		return account != null ? account.getLoginname() : null;
	}

	/** 当前帐号类型：1 老师，3 家长，没有帐号时为 0 */
	public int getAccountType() {
		AccountData account = getCurAccount();
		return account != null ? account.getUserType() : 0;
	}

	public boolean isTeacher() {
		// Type 1 means teacher; parents (3) and the no-account case (0) both give false.
		return getAccountType() == 1;
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onError(int code) {
	}
}
