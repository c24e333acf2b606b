/*
 * Sends boot-completed and destroy broadcasts to the app under Robolectric and checks, through the
 * shadow application's queue of started services, whether ChatService is started again.
 * Peers.login logs in through the real screens against the local test server, Peers.stop destroys
 * the test's ChatService, and the server's imstate endpoint tells whether user 1002 is online. The
 * queue is cleared after each login so that only starts caused by the later broadcasts are
 * counted.
 */
package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.baidu.android.pushservice.PushManager;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.im.service.ChatService;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChatService is started again after boot and after it is destroyed, when an account is logged in; push starts with the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	private static String nextStartedService() {
		// Takes the oldest started intent off the queue, so each call looks at the next start, and
		// null means there are none left.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void bootAndDestroyRestartTheChatServiceOfALoggedInAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(100);
		assertNull(nextStartedService()); // nobody logged in yet

		Peers.login("13800000002", "654321", true);
		// Whatever the login itself started is cleared, so the next check sees only the boot
		// broadcast's start.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(100);
		assertEquals(ChatService.class.getName(), nextStartedService());

		Peers.stop(); // ChatService.onDestroy sends com.ralsarex.educloud.ah.destroy
		Screens.idle(100);
		// The destroy broadcast starts ChatService again while the account is logged in.
		assertEquals(ChatService.class.getName(), nextStartedService());
	}

	private static boolean online() {
		try {
			// Any failure of the request is rethrown unchecked so that waitFor's lambda can call
			// this.
			return Peers.get("http://127.0.0.1:8801/test/imstate?userid=1002").getBoolean("online");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** After 退出 neither a destroy broadcast nor a boot brings the account back online, until it logs in again. */
	@Test
	public void afterLogoutNothingRestartsChatServiceUntilTheNextLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Peers.login("13800000002", "654321", true);
		// Waits for the server to see the account online, so the logout has a live session to end.
		Peers.waitFor("online", BootTest::online);
		main.findViewById(R.id.menu_logout).performClick();
		Activity login = Screens.openNext(1000);
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.ralsarex.educloud.ah.destroy"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Gives the handlers of both broadcasts time to run before the checks.
		Screens.idle(1500);
		assertNull(nextStartedService());
		assertFalse(online());

		((EditText) login.findViewById(R.id.input_password)).setText("654321");
		login.findViewById(R.id.login).performClick();
		Screens.openNext(15000);
		Peers.waitFor("online again", BootTest::online);
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.ralsarex.educloud.ah.destroy"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(100);
		// One start for the destroy broadcast and one for boot: after the new login, each
		// broadcast starts ChatService once.
		assertEquals(ChatService.class.getName(), nextStartedService());
		assertEquals(ChatService.class.getName(), nextStartedService());
		Peers.stop();
	}

	@Test
	public void mainScreenStartsPushWork() {
		// Push starts disabled; logging in as a parent and reaching the main screen turns it on.
		assertFalse(PushManager.isPushEnabled(RuntimeEnvironment.getApplication()));
		Peers.login("13900000002", "222222", false);
		assertTrue(PushManager.isPushEnabled(RuntimeEnvironment.getApplication()));
		Peers.stop();
	}
}
