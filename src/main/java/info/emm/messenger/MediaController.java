// Part of the messaging SDK written for this app (the original SDK can't be had): holds the context for media work.
package info.emm.messenger;

import android.content.Context;
import android.os.Handler;

public class MediaController {
	private static volatile Context applicationContext;
	private static volatile Handler applicationHandler;

	static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	static void setApplicationHandler(Handler handler) {
		applicationHandler = handler;
	}
}
