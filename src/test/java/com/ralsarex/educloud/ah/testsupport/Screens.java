/*
 * Drives activities by hand under Robolectric's paused main looper. idle() alternates queued
 * main-thread work with short real sleeps so background threads can post their results.
 * nextStarted() polls the intents the app starts. open() builds and resumes each one and keeps its
 * controller in a shared list, which destroyFinished() prunes on every idle pass. startApp()
 * chains these from the splash screen.
 */
package com.ralsarex.educloud.ah.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralsarex.educloud.ah.activity.GuideActivity;
import com.ralsarex.educloud.ah.activity.SplashActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.widget.MyGuideGallery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as Android would under Robolectric's paused looper: runs the main looper while real
 * requests are in flight, and starts each activity that the app asks for.
 */
public class Screens {

	/** The activities that open() started and Android has not yet destroyed. */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Runs the main looper for about ms milliseconds, letting background threads answer. */
	public static void idle(long ms) {
		// This uses wall-clock time, since the wait is for real threads, not for Robolectric's
		// clock.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// This runs after every looper pass, so an activity that finished during the pass is
			// destroyed before more results are delivered.
			destroyFinished();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		// One more pass delivers whatever the background threads posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Speex players playing now (each on a thread of its own). */
	public static long players() {
		// Counts live threads carrying the name the Speex player gives its own thread, so the
		// count is zero once every playback has ended.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SpeexPlayer") && t.isAlive()).count();
	}

	/** The next activity that the app starts, waiting up to ms for it; null if none. */
	public static Intent nextStarted(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Each call takes the intent off Robolectric's list, so a given intent is returned
			// only once.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The check comes before idling, so an intent already queued returns at once. With ms
			// 0, the loop still idles 50 ms once before giving up.
			if (intent != null || System.currentTimeMillis() > end) {
				return intent;
			}
			idle(50);
		}
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			// The intent must name an explicit component, since the class is loaded from that
			// name.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			opened.add(controller);
			// Lets the new screen's first posted work and requests run before the caller sees the
			// screen.
			idle(100);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Destroys the opened activities that have finished, as Android does, so that they stop hearing
	 * the task manager's results; forgets those of an earlier test.
	 */
	private static void destroyFinished() {
		for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(opened)) {
			// After Robolectric resets between tests the application object is new. Controllers
			// from an earlier test are therefore only dropped, not closed.
			boolean current = controller.get().getApplication() == RuntimeEnvironment.getApplication();
			if (!current || controller.get().isFinishing()) {
				opened.remove(controller);
				if (current) {
					controller.close();
				}
			}
		}
	}

	/** Follows the app to the next activity it starts and opens it. */
	public static <T extends Activity> T openNext(long ms) {
		Intent intent = nextStarted(ms);
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return open(intent);
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePicture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window that was never laid out has zero size. In that case 480x800 is used, and the
		// view is measured and laid out to match before drawing.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Starts the app from its launcher activity and follows it, swiping past the guide's last page
	 * when the guide shows, until it starts nothing more. Each screen is passed to the watcher.
	 */
	public static Activity startApp(java.util.function.Consumer<Activity> watcher) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity screen = splash;
		watcher.accept(screen);
		Intent next;
		// The loop ends only after 5 s pass with nothing started, so every call takes at least
		// that long.
		while ((next = nextStarted(5000)) != null) {
			screen = open(next);
			watcher.accept(screen);
			if (screen instanceof GuideActivity) {
				MyGuideGallery gallery = (MyGuideGallery) screen.findViewById(R.id.guide_gallery);
				// One fling per gallery page, right to left at -2000 px/s, so the last fling moves
				// past the final page.
				for (int i = 0; i < gallery.getCount(); i++) {
					long now = SystemClock.uptimeMillis();
					gallery.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0),
							MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0), -2000, 0);
				}
				// The guide's result code and data are handed to the splash screen as an activity
				// result. The loop then waits for whatever starts next.
				shadowOf(splash).receiveResult(next, shadowOf(screen).getResultCode(),
						shadowOf(screen).getResultIntent());
			}
		}
		return screen;
	}
}
