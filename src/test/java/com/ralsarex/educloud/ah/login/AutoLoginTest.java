/*
 * Checks what the launcher does on a later start. After one successful login it goes straight to
 * MainActivity with haslogin 1. Once the server's password no longer matches the stored one, it
 * goes back to LoginActivity with the server's error toast. restart builds a new SplashActivity
 * each time, and Screens.nextStarted reads the screen it starts.
 */
package com.ralsarex.educloud.ah.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.ralsarex.educloud.ah.activity.LoginActivity;
import com.ralsarex.educloud.ah.activity.SplashActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start after a login: the saved account logs in by itself, or the login screen comes back. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	/** The launcher again, as the user opens the app once more (the guide was seen). */
	static SplashActivity restart() {
		// Each start gets a fresh chat double, since each start may log in to chat again.
		ChatServiceDouble.install();
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	@Test
	public void savedAccountLogsInAtStart() throws Exception {
		ChatServiceDouble.install();
		LoginTest.assertMain(LoginTest.logIn(LoginTest.loginScreen(), "13800000002", "654321", true), 1);
		// Two restarts in a row: the automatic login must work each time.
		restart();
		LoginTest.assertMain(Screens.nextStarted(10000), 1);
		restart();
		LoginTest.assertMain(Screens.nextStarted(10000), 1);
		// After three logins there is still exactly one stored account row for the login name.
		assertEquals(1, DataHelper.getHelper(BaseApplication.getInstance()).getAccountDao()
				.queryForEq("loginname", "13800000002").size());
	}

	@Test
	public void changedPasswordFallsBackToLogin() throws Exception {
		String phone = ServerCalls.newParent("first1");
		ChatServiceDouble.install();
		Activity login = LoginTest.loginScreen();
		LoginTest.assertMain(LoginTest.logIn(login, phone, "first1", false), 1);
		// The password changes only on the server, so the app still holds first1.
		ServerCalls.resetPassword(phone, "second2");

		restart();
		Intent next = Screens.nextStarted(10000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The toast comes from the refused automatic login at start.
		assertEquals("帐号或密码错误", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
