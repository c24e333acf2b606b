/*
 * Tests the phone features of the contacts tab on a tall screen. It covers dialing and texting a
 * contact's short number, the call records list, reporting an unanswered outgoing call to the
 * server, and the caller card FxService shows when a contact's number rings. Phone state is faked
 * through the shadowed TelephonyManager, phone-state broadcasts and a canned call-log cursor. The
 * server's stored reports are read back from a test endpoint, and the card is found among the
 * window manager's views by its close button.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.FxService;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Calling and texting contacts, the call records tab, the unanswered-call report and the caller card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsCallTest {

	@Test
	public void callAndTextFromContactsThenTheRecordsTabListsTheCall() {
		MainActivity main = Contacts.open("13800000001", "123456", true);
		// textView2 switches to the records tab and textView1 back to contacts. singlelayout is
		// visible before any call and gone once a record exists.
		main.findViewById(R.id.textView2).performClick();
		Screens.idle(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.singlelayout).getVisibility());
		main.findViewById(R.id.textView1).performClick();
		Screens.idle(300);
		View li = Contacts.row((ExpandableListView) main.findViewById(R.id.contacts_list), "李建国");

		li.findViewById(R.id.ic_sms).performClick();
		// Both icons use the contact's short number 6611: the text goes out as ACTION_SENDTO and
		// the call as ACTION_CALL.
		assertEquals("smsto:6611", Contacts.startedAction(Intent.ACTION_SENDTO).getDataString());
		li.findViewById(R.id.ic_tel).performClick();
		assertEquals("tel:6611", Contacts.startedAction(Intent.ACTION_CALL).getDataString());
		Screens.idle(1000);

		main.findViewById(R.id.textView2).performClick();
		Screens.idle(500);
		ListView records = (ListView) main.findViewById(R.id.records_listview);
		// Exactly one record, for the contact just called.
		assertEquals(1, records.getAdapter().getCount());
		assertNotNull(Contacts.row(records, "李建国"));
		assertEquals(View.GONE, main.findViewById(R.id.singlelayout).getVisibility());

		// leaving the contacts tab: the records tab watches the records no more (its observer and cursor)
		main.findViewById(R.id.menu_study).performClick();
		Screens.idle(500);
		// No content observer may remain on the records URI once another tab is shown.
		assertTrue(shadowOf(main.getContentResolver()).getContentObservers(Ws.RecordsTable.CONTENT_URI).isEmpty());
	}

	@Test
	public void unansweredCallIsReportedToTheServer() throws Exception {
		MainActivity main = Contacts.open("13800000001", "123456", true);
		View zhang = Contacts.row((ExpandableListView) main.findViewById(R.id.contacts_list), "张梅");
		// 张梅 has no short number: her call icon stays hidden; 李建国's dials 6611
		assertEquals(View.INVISIBLE, zhang.findViewById(R.id.ic_tel).getVisibility());
		Contacts.row((ExpandableListView) main.findViewById(R.id.contacts_list), "李建国")
				.findViewById(R.id.ic_tel).performClick();
		Contacts.startedAction(Intent.ACTION_CALL);
		Screens.idle(500);
		// Reports are counted before the call so the check is on the increase, since the server
		// keeps reports from earlier runs.
		int before = callTrusts(2001).length();

		// the phone: the call goes out, nobody answers (the call log's entry lasts 0 s), it hangs up
		shadowOf(main.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new UnansweredCall("6611"));
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// OFFHOOK is set and broadcast so the app sees the call begin. IDLE follows, and the idle
		// after it gives the app time to read the call log and report.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		Screens.idle(300);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Screens.idle(1500);

		JSONArray reports = callTrusts(2001);
		assertEquals(before + 1, reports.length());
		// The newest report, among those read for user 2001, comes from 1001, the logged-in
		// caller.
		assertEquals(1001, reports.getJSONObject(reports.length() - 1).getLong("from"));
	}

	@Test
	public void ringingShortNumberOfAContactShowsTheCallerCard() {
		MainActivity main = Contacts.open("13800000001", "123456", true);
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// The ringing broadcast is what makes the app ask for FxService. Each startFxService call
		// runs one such start, with the caller number set just before it.
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		Screens.idle(300);

		// a number that is no contact's short number: no card
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertNull(card(startFxService()));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// 李建国's short number rings: his card, with his school and class
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "6611");
		View card = card(startFxService());
		assertNotNull(card);
		assertEquals("李建国", ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertEquals("实验小学-一年级-1班", ((TextView) card.findViewById(R.id.content)).getText().toString());
		// The close button takes the card off the window manager, so no card is found afterwards.
		card.findViewById(R.id.v_shutdown).performClick();
		assertNull(card(null));
	}

	/** Runs the FxService start that the receiver asked for, as the system would. */
	private static Service startFxService() {
		// Started services of other classes are skipped, and an empty queue fails the test.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("FxService was not started", intent);
		} while (!FxService.class.getName().equals(intent.getComponent().getClassName()));
		// The service is built with the receiver's intent, created and given one start command.
		return Robolectric.buildService(FxService.class, intent).create().startCommand(0, 1).get();
	}

	/** The caller card shown over other windows, or null. */
	private static View card(Service unused) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Any window view that contains v_shutdown is taken to be the card.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.v_shutdown) != null) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Reads the call-trust reports the test server holds for the user, as its data array.
	 */
	private static JSONArray callTrusts(long userId) throws Exception {
		InputStream in = new URL("http://127.0.0.1:8801/test/calltrust?userid=" + userId).openStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return new org.json.JSONObject(body).getJSONArray("data");
	}

	/** The phone's call log: one outgoing call to number that lasted 0 s (NUMBER, ..., DURATION as queried). */
	private static class UnansweredCall extends BaseCursor {
		private final String number;
		/**
		 * The cursor starts before the first row, as a cursor does. moveToPosition succeeds only
		 * for 0, so the single row is the only one that can be read.
		 */
		private int position = -1;

		UnansweredCall(String number) {
			this.number = number;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean moveToPosition(int position) {
			this.position = position;
			return position == 0;
		}

		@Override
		public String getString(int column) {
			// Column 0 is NUMBER, and every other string column reads as empty.
			return column == 0 ? number : "";
		}

		@Override
		public long getLong(int column) {
			// Every long column, DURATION included, reads 0, which is what makes the call count as
			// unanswered.
			return 0;
		}

		@Override
		public void close() {
		}
	}
}
