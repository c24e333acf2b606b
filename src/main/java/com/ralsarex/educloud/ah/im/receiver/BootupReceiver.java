/*
 * Starts ChatService when a broadcast arrives, but only if BaseApplication already has an instance
 * and a default account. Otherwise it returns without starting anything.
 */
package com.ralsarex.educloud.ah.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.im.service.ChatService;

public class BootupReceiver extends BroadcastReceiver{

	/**
	 * 开机（BOOT_COMPLETED）或聊天服务被销毁（com.ralsarex.educloud.ah.destroy）后，
	 * 有登录的帐号时重新启动聊天服务；服务自己用保存的班级圈令牌重新登录。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseApplication app = BaseApplication.getInstance();
		if (app == null || app.getDefaultAccount() == null) {
			return;
		}
		context.startService(new Intent(context, ChatService.class));
	}

}
