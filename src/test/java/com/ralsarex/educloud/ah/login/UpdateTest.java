/*
 * Drives the start-up update check under Robolectric. Each test sets the version the server
 * advertises through a test endpoint, builds SplashActivity, waits for the update dialog and taps
 * through to the download screen. The minVersion passed chooses the dialog: "1" gives the one with
 * optional wording and "2" the forced one, each with its own button labels. update builds a
 * DownloadService and registers its binder with the application before NotificationUpdateActivity
 * opens, so that screen's bind gets a connection. The reply of the version call is kept in
 * serverVersion, and its values are sent back after each test.
 */
package com.ralsarex.educloud.ah.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.SplashActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.educloud.ah.updateApk.DownloadService;
import com.ralsarex.educloud.ah.updateApk.NotificationUpdateActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The update check at start: a newer version on the server offers the update, which downloads and installs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Set only by startWithServerVersion. restoreServerVersion sends its "version" and
	 * "minVersion" fields back to the server, so the reply must carry both.
	 */
	private JSONObject serverVersion;

	@Before
	public void returningUser() {
		// the guide was seen for this version
		BaseApplication.getInstance().getSharedPreferences("educloud", 0).edit().putBoolean("1", false).commit();
	}

	@After
	public void restoreServerVersion() throws Exception {
		// Stays null when a test failed before setting the version, and then nothing is sent.
		if (serverVersion != null) {
			ServerCalls.get("/test/version?version=" + serverVersion.getString("version") + "&minVersion="
					+ serverVersion.getString("minVersion"));
		}
	}

	/** The server offers version 2 and still accepts minVersion; the app starts and its dialog shows. */
	private Dialog startWithServerVersion(String minVersion) throws Exception {
		serverVersion = ServerCalls.get("/test/version?version=2&minVersion=" + minVersion);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The check answers asynchronously, so the loop polls for up to 5 s in 50 ms idle steps.
		// On timeout the loop simply ends, and the assertNotNull below is what fails.
		long end = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
			Screens.idle(50);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(text(dialog, R.id.contentTextView).contains("检测到最新版本:2"));
		// The splash screen must still be open under the dialog, so start-up waits for the user's
		// choice.
		assertFalse(splash.isFinishing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the dialog's update button and opens the download screen, with DownloadService bound as Android would. */
	private static NotificationUpdateActivity update(Dialog dialog) {
		dialog.findViewById(R.id.ok).performClick();
		Intent next = Screens.nextStarted(2000);
		// nextStarted waits up to 2 s for the started intent, which must name
		// NotificationUpdateActivity.
		assertEquals(NotificationUpdateActivity.class.getName(), next.getComponent().getClassName());
		// The service gets the same apkUrl extra the download screen received, so both work on the
		// same file.
		Intent bind = new Intent(BaseApplication.getInstance(), DownloadService.class).putExtra("apkUrl",
				next.getStringExtra("apkUrl"));
		DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
		// The binder is registered under DownloadService's component before Screens.open creates
		// the activity, so the bind made while the activity starts finds it.
		shadowOf(BaseApplication.getInstance()).setComponentNameAndServiceForBindService(
				new ComponentName(BaseApplication.getInstance(), DownloadService.class), service.onBind(bind));
		return Screens.open(next);
	}

	private static File apk() {
		// Both tests look at this file: one checks that it exists with the expected size, the
		// other that it is gone after cancelling.
		return new File(BaseApplication.getInstance().getWorkspaceDownload(), "educloud-1.apk");
	}

	@Test
	public void optionalUpdateDownloadsWithProgressAndOffersInstall() throws Exception {
		Dialog dialog = startWithServerVersion("1");
		assertEquals("以后再说", text(dialog, R.id.cancel));
		assertEquals("立即更新", text(dialog, R.id.ok));
		Activity download = update(dialog);

		// The install intent is started only after the download ends, so this waits up to 10 s.
		Intent install = Screens.nextStarted(10000);
		assertNotNull("nothing offered for install", install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk().getAbsolutePath(), install.getData().getPath());
		// 64 * 1024 = 65536 bytes is the full size expected for the served file.
		assertEquals(64 * 1024, apk().length());
		assertEquals("当前进度 ： 100%", ((TextView) download.findViewById(R.id.currentPos)).getText().toString());
		assertEquals(download.getString(R.string.finish_down_load), ShadowToast.getTextOfLatestToast());
		assertTrue(download.isFinishing());
	}

	@Test
	public void forcedUpdateCanBeCancelledWhileDownloading() throws Exception {
		Dialog dialog = startWithServerVersion("2");
		assertEquals("退出应用", text(dialog, R.id.cancel));
		assertEquals("确定更新", text(dialog, R.id.ok));
		Activity download = update(dialog);
		TextView progress = (TextView) download.findViewById(R.id.currentPos);
		long end = System.currentTimeMillis() + 5000;
		// The pattern accepts 1% to 99% only, because the first digit is 1-9 and one more digit is
		// optional. For example, "当前进度 ： 37%" matches, while 0% and 100% do not, so the cancel
		// below happens mid-download.
		while (!progress.getText().toString().matches("当前进度 ： [1-9]\\d?%") && System.currentTimeMillis() < end) {
			Screens.idle(20);
		}
		assertTrue(progress.getText().toString(), progress.getText().toString().matches("当前进度 ： [1-9]\\d?%"));

		download.findViewById(R.id.cancel).performClick();
		assertTrue(download.isFinishing());
		// The 1.5 s idle lets the cancel reach the service before its toast and the removed file
		// are checked.
		Screens.idle(1500);
		assertEquals(download.getString(R.string.cancel_down_load), ShadowToast.getTextOfLatestToast());
		assertFalse(apk().exists());
		// No install screen may be started once the download has been cancelled.
		assertEquals(null, shadowOf(BaseApplication.getInstance()).getNextStartedActivity());
	}
}
