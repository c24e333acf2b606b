/*
 * Opens the home-school screen, JxActivity, from the conversation list for seeded accounts and
 * checks its two list pages. Page 0 holds notices and homework; page 1 holds grades and comments,
 * or for a teacher the messages sent. Rows are read through the adapter wrapped inside each
 * PullToRefreshListView, so header and footer views never count. serverRow asks the server with
 * getMessageList, using the app's own access token, to confirm the read and replied flags. The
 * lists and serverRow both pick the current month, which is why the device clock is set before
 * each test.
 */
package com.ralsarex.educloud.ah.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.GradeCommentDetailActivity;
import com.ralsarex.educloud.ah.activity.JxActivity;
import com.ralsarex.educloud.ah.activity.WorkNoticeDetailActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.LoginAs;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.ui.widget.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Home-school messages (家校互动): notices and homework, grades and comments, one message in detail. */
@RunWith(RobolectricTestRunner.class)
public class HomeSchoolTest {

	/** The emulated device's clock reads today, as a phone's does (messages are listed by month). */
	@org.junit.Before
	public void today() {
		// Copying the host's time into SystemClock makes the app pick the same month as the header
		// check and serverRow, which read the host clock through Time.
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@Test
	public void parentReadsNoticesByMonthAndRepliesAndCalls() throws Exception {
		JxActivity jx = openJx("13900000001", "111111");
		View notices = page(jx, 0);
		Time now = new Time();
		now.setToNow();
		// Time.month counts from 0, hence the +1. For example, month index 2 gives a label ending
		// "3月".
		assertEquals(now.year + "年" + (now.month + 1) + "月", text(notices, R.id.time_text));
		// this month: 22 homework items and one notice, 20 a page, newest first
		assertEquals(20, rows(notices).size());
		assertEquals("语文作业：抄写第三课生字 #22", rows(notices).get(0));
		// pullUp asks for page 2: 3 more rows arrive, 23 in all, with the notice last.
		pullUp((PullToRefreshListView) notices.findViewById(R.id.list));
		assertEquals(23, rows(notices).size());
		assertEquals("本周五下午召开家长会，请准时参加", rows(notices).get(22));
		assertEquals("通知", rowText(notices, 22, R.id.messageType));
		// a month back
		notices.findViewById(R.id.btn_left).performClick();
		Screens.idle(1500);
		assertEquals(List.of("寒假放假通知：1月20日起放假"), rows(notices));
		// Moving right returns to the current month, which the checks below rely on.
		notices.findViewById(R.id.btn_right).performClick();
		Screens.idle(1500);

		// the detail opens and the message is read
		row(notices, 0).findViewById(R.id.getDetail).performClick();
		WorkNoticeDetailActivity detail = Screens.openNext(1000);
		Screens.idle(1500);
		assertEquals("语文作业：抄写第三课生字 #22", text(detail, R.id.messageContent));
		assertEquals("作业", text(detail, R.id.messageType));
		assertEquals("王丽", text(detail, R.id.sendUserName));
		assertEquals("13800000001", text(detail, R.id.sendUserPhone));
		// Box "1", types "2,14" and student "3001" match this parent's notice list. The message
		// opened must now be read but not yet replied to.
		JSONObject listed = serverRow("1", "2,14", "3001", "语文作业：抄写第三课生字 #22");
		assertTrue(listed.getBoolean("read"));
		assertFalse(listed.getBoolean("replied"));

		// reply: the server is told and the chat with the teacher opens
		row(notices, 1).findViewById(R.id.reply).performClick();
		Intent chat = Screens.nextStarted(1000);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1001", chat.getBundleExtra("data").getString("chatid"));
		Screens.idle(1000);
		assertTrue(serverRow("1", "2,14", "3001", "语文作业：抄写第三课生字 #21").getBoolean("replied"));

		// call the teacher's short number
		View call = row(notices, 0).findViewById(R.id.call);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("是否拨打王丽的电话？", ((TextView) dialog.findViewById(R.id.contentTextView)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		Intent dial = Screens.nextStarted(1000);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:6601", dial.getDataString());
	}

	@Test
	public void parentSeesGradesOfTheChildChosen() throws Exception {
		JxActivity jx = openJx("13900000002", "222222");
		jx.findViewById(R.id.jx_tab_grade).performClick();
		Screens.idle(300);
		View grades = page(jx, 1);
		assertEquals(View.VISIBLE, grades.getVisibility());
		// The first child has no grades, so this page is empty before the switch.
		assertEquals(new ArrayList<String>(), rows(grades));
		// the other child: the lists follow the child switch
		jx.findViewById(R.id.jx_child).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) pop.getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		Screens.idle(1500);
		assertEquals(List.of("期中考试：数学88"), rows(grades));
		assertEquals("成绩", rowText(grades, 0, R.id.messageType));
		assertEquals(List.of("数学练习册第5页"), rows(page(jx, 0)));
		// a broadcast without a child keeps the child and reloads
		jx.sendBroadcast(new Intent("com.ralsarex.educloud.ah.JXFragement"));
		Screens.idle(1500);
		assertEquals(List.of("期中考试：数学88"), rows(grades));
	}

	@Test
	public void teacherOpensOneSentMessage() throws Exception {
		JxActivity jx = openJx("13800000001", "123456");
		jx.findViewById(R.id.jx_tab_grade).performClick();
		Screens.idle(300);
		View sent = page(jx, 1);
		// For a teacher, page 1 lists sent messages, with the receiver in recvUserName. The detail
		// labels the person "发给:".
		assertEquals("语文作业：抄写第三课生字 #22", rows(sent).get(0));
		assertEquals("作业", rowText(sent, 0, R.id.messageType));
		assertEquals("李小明", rowText(sent, 0, R.id.recvUserName));
		row(sent, 0).findViewById(R.id.getDetail).performClick();
		GradeCommentDetailActivity detail = Screens.openNext(1000);
		Screens.idle(1500);
		assertEquals("语文作业：抄写第三课生字 #22", text(detail, R.id.messageContent));
		assertEquals("作业", text(detail, R.id.messageType));
		assertEquals("发给:", text(detail, R.id.isFromOrRecv));
		assertEquals("李小明", text(detail, R.id.sendUserName));
	}

	@Test
	public void aRefusedReloadEmptiesTheListsOnScreen() throws Exception {
		JxActivity jx = openJx("13900000001", "111111");
		jx.findViewById(R.id.jx_tab_grade).performClick();
		Screens.idle(300);
		assertEquals(20, rows(page(jx, 0)).size());
		assertEquals(2, rows(page(jx, 1)).size());
		// the login expires on the server; the next reload of page 1 is refused
		new URL("http://127.0.0.1:8801/test/expire?account=13900000001").openStream().close();
		jx.sendBroadcast(new Intent("com.ralsarex.educloud.ah.JXFragement"));
		Screens.idle(1500);
		for (int i = 0; i < 2; i++) {
			ListView list = list(page(jx, i));
			// The ListView's own count must equal its adapter's, so no rows from before the
			// refusal linger. Both pages must be empty, not only page 1.
			assertEquals(list.getAdapter().getCount(), list.getCount());
			assertEquals(0, rows(page(jx, i)).size());
		}
	}

	// ---- helpers ----

	/** Logs in and opens 家校互动 from the conversation list. */
	static JxActivity openJx(String account, String password) {
		// Accounts starting with "138" log in with true as the third argument, as MainScreenTest
		// does for its teacher accounts.
		Activity main = LoginAs.login(account, password, account.startsWith("138"));
		Screens.idle(1500);
		ListView list = (ListView) main.findViewById(R.id.main_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			if ("家校互动".equals(((TextView) v.findViewById(R.id.buddy_name)).getText().toString())) {
				list.performItemClick(v, i, adapter.getItemId(i));
				JxActivity jx = Screens.openNext(1000);
				Screens.idle(1500);
				return jx;
			}
		}
		// Reached only when no row is labelled 家校互动.
		throw new AssertionError("no 家校互动 row");
	}

	/** The list page at index i of 家校互动 (0 notices and homework, 1 grades and comments). */
	static View page(Activity jx, int i) {
		return ((ViewGroup) jx.findViewById(R.id.jx_content)).getChildAt(i);
	}

	static ListView list(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
	}

	static ListAdapter rowsAdapter(View page) {
		// PullToRefreshListView wraps the rows in a HeaderViewListAdapter. Unwrapping it makes
		// index 0 the first message, not a header.
		return ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
	}

	static View row(View page, int i) {
		return rowsAdapter(page).getView(i, null, list(page));
	}

	static String rowText(View page, int i, int id) {
		return ((TextView) row(page, i).findViewById(id)).getText().toString();
	}

	static List<String> rows(View page) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rowsAdapter(page).getCount(); i++) {
			out.add(rowText(page, i, R.id.messageContent));
		}
		return out;
	}

	/** Scrolls to the end and drags up, as a user asks for the next page. */
	static void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// Selecting the last item scrolls to the end, so the drag counts as a pull at the bottom.
		list.setSelection(list.getCount() - 1);
		Screens.idle(100);
		long t = SystemClock.uptimeMillis();
		// One gesture in three events: down at y 300, move to 200 after 50 ms, up at 50 after 100
		// ms, a 250 px upward drag.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 50, 0));
		Screens.idle(1500);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** This month's row with the content as the server now lists it for the logged-in user. */
	static JSONObject serverRow(String box, String types, String student, String content) throws Exception {
		Time now = new Time();
		now.setToNow();
		// The time field is the year followed by the two-digit month. For example, month index 8
		// becomes "09" after the year.
		String form = "commandtype=getMessageList&page=1&pageSize=100&time=" + String.format("%d%02d", now.year, now.month + 1)
				+ "&type=" + box + "&smsMessageType=" + types + "&studentid=" + student
				+ "&token=" + URLEncoder.encode(BaseApplication.getInstance().getAccessToken(), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://127.0.0.1:8801/classSpace/module/terminalTYPT/terminalTYPT").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = c.getInputStream();
		// One request fetches up to 100 rows of page 1; a matching row beyond those 100 is not
		// found.
		JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
		in.close();
		for (int i = 0; i < data.length(); i++) {
			// Returns the first row whose messageContent matches exactly. Any later duplicate is
			// ignored.
			if (content.equals(data.getJSONObject(i).getString("messageContent"))) {
				return data.getJSONObject(i);
			}
		}
		throw new AssertionError("no " + content);
	}
}
