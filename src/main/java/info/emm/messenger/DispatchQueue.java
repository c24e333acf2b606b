// Part of the messaging SDK written for this app (the original SDK can't be had): a serial background queue.
package info.emm.messenger;

import android.os.Handler;
import android.os.HandlerThread;

public class DispatchQueue extends HandlerThread {
	private volatile Handler handler = null;

	public DispatchQueue(String name) {
		super(name);
		start();
	}

	public void postRunnable(Runnable runnable) {
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		handler.post(runnable);
	}
}
