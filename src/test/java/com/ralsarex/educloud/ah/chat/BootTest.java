package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.ralsarex.educloud.ah.im.service.ChatService;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChatService is started again after boot and after it is destroyed, when an account is logged in; push starts with the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	private static String nextStartedService() {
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
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(100);
		assertEquals(ChatService.class.getName(), nextStartedService());

		Peers.stop(); // ChatService.onDestroy sends com.ralsarex.educloud.ah.destroy
		Screens.idle(100);
		assertEquals(ChatService.class.getName(), nextStartedService());
	}

	@Test
	public void mainScreenStartsPushWork() {
		assertFalse(PushManager.isPushEnabled(RuntimeEnvironment.getApplication()));
		Peers.login("13900000002", "222222", false);
		assertTrue(PushManager.isPushEnabled(RuntimeEnvironment.getApplication()));
		Peers.stop();
	}
}
