package com.ralsarex.educloud.ah.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootupReceiver extends BroadcastReceiver{

	/**
	 * Does nothing with the broadcast; context and intent are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
