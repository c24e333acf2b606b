/*
 * Drives a full login through the real screens. It installs the chat double, follows the app from
 * the splash screen to the login screen, fills in account and password, taps login, and opens
 * whatever activity that starts.
 */
package com.ralsarex.educloud.ah.testsupport;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralsarex.educloud.ah.parent.R;

/** Starts the app and logs in on its login screen as a user would; returns the screen reached. */
public class LoginAs {

	/** From the launcher to the login screen, then logs in with the role chosen by the radio buttons. */
	public static Activity login(String account, String password, boolean teacher) {
		// a new app process: the messaging SDK's singleton (kept across tests in this JVM) starts logged out;
		// the chat service is stood in for (the login asks it to log in with the class-work token)
		ChatServiceDouble.install();
		Activity login = Screens.startApp(a -> { });
		login.findViewById(teacher ? R.id.rd_teacher : R.id.rd_parent).performClick();
		((EditText) login.findViewById(R.id.input_phone)).setText(account);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		login.findViewById(R.id.login).performClick();
		// The login waits on real requests to the replacement server, so up to 15 s is allowed
		// before failing.
		Intent next = Screens.nextStarted(15000);
		if (next == null) {
			throw new AssertionError("login as " + account + " started nothing");
		}
		return Screens.open(next);
	}
}
