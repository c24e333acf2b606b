// Stand-in for the Baidu push SDK (not served by any registry): there is no push server here, so no
// message ever arrives; startWork only records, per app, that push work was started and with which key.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	private static final String PREFS = "pushservice_stand_in";

	public static void startWork(Context context, int loginType, String apiKey) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("api_key", apiKey)
				.putInt("login_type", loginType).commit();
	}

	public static boolean isPushEnabled(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("api_key");
	}
}
