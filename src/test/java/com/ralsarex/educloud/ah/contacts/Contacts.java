/*
 * Helpers shared by the contacts tests. open logs in and puts the contacts fragment into the main
 * screen. Other helpers find list rows by title, wait for a started activity by class or by
 * action, and post commands to the server with the logged-in user's token. open must run first,
 * because server and loginType read the access token that the login leaves in BaseApplication.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.fragment.CopyOfContactsFragment;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.LoginAs;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The contacts tests' way in (log in, then the contacts tab in the main screen) and their look at the server. */
class Contacts {

	/** Logs in on a China Mobile SIM (the operator the call and SMS icons need) and opens the contacts tab. */
	static MainActivity open(String account, String password, boolean teacher) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM operator is set before the login, so the contacts screen already sees it when it
		// builds its rows.
		shadowOf(tm).setSimOperator("46000");
		// The chat service double is installed before LoginAs runs the login.
		ChatServiceDouble.install();
		MainActivity main = (MainActivity) LoginAs.login(account, password, teacher);
		Screens.idle(500);
		// The contacts fragment is put into content_frame directly instead of through the tab. The
		// looper is then idled so its lists fill.
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, CopyOfContactsFragment.newInstance()).commit();
		Screens.idle(1500);
		return main;
	}

	/** The list row (a direct child of list) that shows name in its column_title; null if none shows. */
	static View row(ViewGroup list, String name) {
		// Only direct children are checked, so a row is found only while it is laid out. A child
		// whose column_title is missing or is not a TextView is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View title = list.getChildAt(i).findViewById(R.id.column_title);
			if (title instanceof TextView && name.equals(((TextView) title).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The next started activity whose intent is for cls (others started meanwhile are passed over). */
	static Intent started(Class<?> cls) {
		Intent intent;
		// Each nextStarted call waits up to 5 s. Intents for other classes, or intents without a
		// component, are used up and dropped, and a null ends the search with an AssertionError.
		while ((intent = Screens.nextStarted(5000)) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** The next started activity with this action. */
	static Intent startedAction(String action) {
		Intent intent;
		while ((intent = Screens.nextStarted(5000)) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		throw new AssertionError(action + " was not started");
	}

	/** A token-checked command to the main API as the logged-in user, as the app sends it. */
	static JSONObject server(String... kv) throws Exception {
		StringBuilder form = new StringBuilder("token=" + BaseApplication.getInstance().getAccessToken());
		// kv holds names and values in turn and must have an even length. For example,
		// ("commandtype", "grouplist") appends &commandtype=grouplist after the token, and each
		// value is URL-encoded.
		for (int i = 0; i < kv.length; i += 2) {
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://127.0.0.1:8801/classSpace/module/terminalTYPT/terminalTYPT").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		// Closing the output stream ends the request body before the reply is read.
		out.close();
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return new JSONObject(body);
	}

	/** login_type of a member as grouplist now gives it to the logged-in user. */
	static int loginType(long userId) throws Exception {
		// Every group's memberlist is searched in order, and the first match's login_type is
		// returned. A user listed in several groups gets the value from the first of them.
		JSONArray groups = server("commandtype", "grouplist").getJSONArray("list");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray members = groups.getJSONObject(i).getJSONArray("memberlist");
			for (int j = 0; j < members.length(); j++) {
				if (members.getJSONObject(j).getLong("userid") == userId) {
					return members.getJSONObject(j).getInt("login_type");
				}
			}
		}
		throw new AssertionError("no member " + userId);
	}
}
