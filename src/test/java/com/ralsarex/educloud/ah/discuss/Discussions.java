/*
 * Holds helpers for the discussion tests. login installs the chat double before logging in,
 * openArea builds the list activity with the class extras, and waitFor runs the main looper until
 * a condition holds. Reading rows needs the window laid out, because a ListView only creates child
 * views for rows that fit. rows lays the window out at 2400 pixels when it is smaller, and row and
 * listText both go through rows.
 */
package com.ralsarex.educloud.ah.discuss;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.DiscussAreaActivity;
import com.ralsarex.educloud.ah.activity.base.SchoolListActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.LoginAs;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the discussion tests share: the list screen as the class space opens it, and reading its rows. */
class Discussions {

	/** Logs in on the login screen (the chat service bound as a double). */
	static void login(String account, String password, boolean teacher) {
		ChatServiceDouble.install();
		LoginAs.login(account, password, teacher);
	}

	/** DiscussAreaActivity with the extras that DiscussAreaActivity.intent gives (the class space's way in). */
	static ActivityController<DiscussAreaActivity> openArea(String className, long clazzId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussAreaActivity.class);
		intent.putExtra("clazz_name", className);
		intent.putExtra("clazz_id", clazzId);
		// setup() takes the activity through create, start, post-create, resume and visible. The
		// 100 ms idle that follows lets posted work run before the test reads the screen.
		ActivityController<DiscussAreaActivity> area = Robolectric.buildActivity(DiscussAreaActivity.class, intent).setup();
		Screens.idle(100);
		return area;
	}

	/** Lays the window out on a 480 pixel wide screen, so that a list shows its rows as children. */
	static void layout(Activity activity, int height) {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force 480 by height whatever the views ask for, and layout then places the
		// window at the origin.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
	}

	/** Runs the looper until cond holds, at most ms; fails if it never does. */
	static void waitFor(String what, long ms, BooleanSupplier cond) {
		// cond is checked before the deadline, so a condition that already holds passes even when
		// ms is 0.
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Results posted to the main looper only reach the views while it runs, so each round
			// idles it for 50 ms.
			Screens.idle(50);
		}
	}

	static ListView list(SchoolListActivity activity) {
		// The pull-to-refresh wrapper holds the real ListView, and the tests count and read rows
		// on that.
		return activity.getList().getRefreshableView();
	}

	/** The rows shown now (laid out), header excluded. */
	static List<View> rows(SchoolListActivity activity) {
		// This only ever grows the window, so a taller layout set earlier, such as 8000, is kept.
		if (activity.getWindow().getDecorView().getHeight() < 2400) {
			layout(activity, 2400);
		}
		ListView list = list(activity);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Headers and other children without a content_text view are skipped, so only
			// discussion rows are returned.
			if (list.getChildAt(i).findViewById(R.id.content_text) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** The row whose text contains text, or null. */
	static View row(SchoolListActivity activity, String text) {
		for (View row : rows(activity)) {
			// Substring match on the content text, and the first laid-out row wins. Returns null
			// when no such row is on screen, even if the adapter holds it further down.
			if (text(row, R.id.content_text).contains(text)) {
				return row;
			}
		}
		return null;
	}

	static String text(View view, int id) {
		// Expects the id to name a TextView inside the view; if not, the cast or the call fails.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** All the text the list shows now. */
	static String listText(SchoolListActivity activity) {
		// Called only for its layout side effect; the list it returns is dropped.
		rows(activity);
		return allText(activity.getList());
	}

	/** All the text in the row's views, for "does it show X". */
	static String allText(View view) {
		if (view instanceof TextView) {
			// Each text ends with a space so that neighbouring texts do not run together.
			// Subclasses of TextView, such as EditText, are read the same way.
			return ((TextView) view).getText().toString() + " ";
		}
		StringBuilder sb = new StringBuilder();
		// A view that is neither text nor a group adds nothing.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(allText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** GET on the replacement server (the test hooks and the files it serves). */
	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The stream is closed in finally even when reading fails. readAllBytes needs Java 9
			// or later.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
