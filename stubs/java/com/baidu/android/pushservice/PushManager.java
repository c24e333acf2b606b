// Stand-in for the Baidu push SDK (not served by any registry): there is no push server here, so
// nothing is started and no message ever arrives.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
