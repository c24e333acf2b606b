/*
 * Keeps the application's logged-in-to-IM flag in step with the messaging connection callbacks. A
 * disconnect with the kicked code also opens the login screen and finishes the context when it is
 * an Activity.
 */
package com.ralsarex.educloud.ah.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralsarex.educloud.ah.activity.LoginActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.lib.util.LogUtils;

import info.emm.messenger.VYConnectionListener;

/**
 * 即时通讯连接状态：帐号在别处登录（被踢，code 2）时回到登录页并提示
 */
public class ConnectionListener implements VYConnectionListener {

	/** 被踢下线 */
	public static final int KICKED = 2;

	private Context mContext;

	public ConnectionListener(Context context) {
		mContext = context;
	}

	@Override
	public void onConnected(int code) {
		LogUtils.i("chat-------->onConnected code=" + code);
		// Only code 0 counts as logged in; any other connect code clears the flag.
		BaseApplication.getInstance().setHasLoginIm(code == 0);
	}

	@Override
	public void onDisconnected(int code) {
		LogUtils.i("chat-------->onDisconnected code=" + code);
		BaseApplication.getInstance().setHasLoginIm(false);
		if (code != KICKED) {
			return;
		}
		// LoginActivity 读 logout=1 显示“帐号已在其他设备上登录”
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra("logout", 1);
		// NEW_TASK lets the start work when the stored context is not an Activity; CLEAR_TOP drops
		// the screens above an existing login screen in that task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
		if (mContext instanceof Activity) {
			((Activity) mContext).finish();
		}
	}
}
