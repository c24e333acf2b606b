// Part of the messaging SDK written for this app (the original SDK can't be had): logging.
package info.emm.messenger;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class FileLog {
	static void setApplicationContext(Context context) {
	}

	static void setApplicationHandler(Handler handler) {
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, "", e);
	}
}
