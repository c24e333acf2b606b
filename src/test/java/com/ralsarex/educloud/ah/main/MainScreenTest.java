/*
 * Logs in with seeded teacher and parent accounts through LoginAs and checks what MainActivity and
 * the screens it opens show: list rows, views, toasts, dialogs and the intents started. Server
 * state is read back from the local server on port 8801, with get for test endpoints and post for
 * main-API commands sent as a form body. Local state is written and read through the app's
 * content-provider tables and DataHelper. Screens.idle runs queued work and server replies for a
 * fixed time before each check, so a reply slower than that makes the check fail rather than wait.
 * The tests share no fields and can run in any order.
 */
package com.ralsarex.educloud.ah.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.DynamicListActivity;
import com.ralsarex.educloud.ah.activity.HtmlAppActivity;
import com.ralsarex.educloud.ah.activity.JxActivity;
import com.ralsarex.educloud.ah.activity.LoginActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.NewsListActivity;
import com.ralsarex.educloud.ah.activity.PhoneSettingActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.ClassRoom;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.fragment.CopyOfContactsFragment;
import com.ralsarex.educloud.ah.fragment.MainFragment;
import com.ralsarex.educloud.ah.fragment.MainFragment2;
import com.ralsarex.educloud.ah.fragment.StudyFragment;
import com.ralsarex.educloud.ah.fragment.TimetableFragmentWb;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.LoginAs;
import com.ralsarex.educloud.ah.testsupport.Screens;

import info.emm.messenger.IMClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The main screen after login: conversations, timetable, sliding menu, sync, V-class notice, phone, child, web page, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Class names as they appear in row labels, after "班级群聊" or "班级空间" and two spaces.
	 */
	private static final String CLASS1 = "实验小学一年级-1班", CLASS2 = "实验小学三年级-2班";

	@Test
	public void teacherSeesConversationsThatRefreshAndOpen() {
		MainActivity main = (MainActivity) LoginAs.login("13800000001", "123456", true);
		Screens.idle(1500);
		assertEquals(MainFragment.class, content(main).getClass());
		List<String> rows = rows(main);
		for (String name : new String[] { "课程表", "精彩资讯", "家校互动", "班级群聊  " + CLASS1, "班级空间  " + CLASS1 }) {
			assertTrue(name + " in " + rows, rows.contains(name));
		}
		// a message from a colleague arrives, and the list is told so
		ContentValues cv = new ContentValues();
		cv.put("account_name", "13800000001");
		cv.put("buddy_id", "1034_1002");
		cv.put("sender_id", 1002);
		cv.put("body", "明天开会");
		cv.put("type", 1);
		cv.put("is_inbound", 1);
		cv.put("chat_type", 0);
		cv.put("thread_type", 5);
		// Inserting the row does not by itself change the list. The ACTION_THREAD_CHANGED
		// broadcast is what makes MainFragment reload, after which the new thread must head the
		// list.
		main.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
		main.sendBroadcast(new Intent(MainFragment.ACTION_THREAD_CHANGED));
		Screens.idle(200);
		// Row 0 must show the sender's name for sender_id 1002, not the buddy id.
		assertEquals("赵强", rows(main).get(0));

		// Indexes are looked up again before every click, because the reload can reorder rows.
		click(main, rows(main).indexOf("家校互动"));
		assertEquals(JxActivity.class.getName(), Screens.nextStarted(1000).getComponent().getClassName());
		click(main, rows(main).indexOf("精彩资讯"));
		assertEquals(NewsListActivity.class.getName(), Screens.nextStarted(1000).getComponent().getClassName());
		click(main, rows(main).indexOf("班级空间  " + CLASS1));
		Intent space = Screens.nextStarted(1000);
		assertEquals(DynamicListActivity.class.getName(), space.getComponent().getClassName());
		assertEquals("50100", space.getStringExtra(DynamicListActivity.BUDDY_ID));
		click(main, rows(main).indexOf("班级群聊  " + CLASS1));
		Intent chat = Screens.nextStarted(1000);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The class chat must open with chattype 1 and chat id "1034501". The person chat at row 0
		// passes its buddy_id "1034_1002" unchanged as the chat id.
		assertEquals("1034501", chat.getBundleExtra("data").getString("chatid"));
		assertEquals(1, chat.getBundleExtra("data").getInt("chattype"));
		click(main, 0);
		assertEquals("1034_1002", Screens.nextStarted(1000).getBundleExtra("data").getString("chatid"));
	}

	@Test
	public void timetableRowShowsTheClassTimetable() throws Exception {
		MainActivity main = (MainActivity) LoginAs.login("13900000003", "333333", false);
		Screens.idle(1500);
		click(main, rows(main).indexOf("课程表"));
		Screens.idle(300);
		assertEquals(TimetableFragmentWb.class, content(main).getClass());
		// The timetable fragment's root view must hold the WebView as its first child.
		WebView page = (WebView) ((android.view.ViewGroup) content(main).getView()).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://portal.example:8080/timetable?userid=2003", url);
		// Fetches the same URL over the network to check that the served HTML holds only the
		// logged-in user's class, not the other one.
		String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<h2>实验小学三年级-2班</h2><p>周一：数学 语文 科学 体育</p>"));
		assertFalse(html, html.contains("一年级-1班"));
		// a link followed in the page, then the back key
		shadowOf(page).pushEntryToHistory(url);
		shadowOf(page).pushEntryToHistory("http://portal.example:8080/timetable/week2");
		// With two history entries, onBackPressed must step the page back to the first URL rather
		// than leave MainActivity.
		main.onBackPressed();
		assertEquals(url, page.getUrl());
	}

	@Test
	public void menuShowsWhoIsLoggedInAndLogsOut() {
		MainActivity main = (MainActivity) LoginAs.login("13800000001", "123456", true);
		main.findViewById(R.id.main_avatar).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertEquals("王丽", text(main, R.id.menu_name));
		assertEquals("13800000001  老师", text(main, R.id.menu_account));
		// The child switch is hidden for a teacher account.
		assertEquals(View.GONE, main.findViewById(R.id.menu_child_switch).getVisibility());
		main.findViewById(R.id.menu_phone_setting).performClick();
		assertEquals(PhoneSettingActivity.class.getName(), Screens.nextStarted(1000).getComponent().getClassName());
		main.findViewById(R.id.menu_contacts).performClick();
		Screens.idle(300);
		assertEquals(CopyOfContactsFragment.class, content(main).getClass());
		// Choosing a menu entry both swaps the fragment in content_frame and closes the sliding
		// menu.
		assertFalse(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.menu_study).performClick();
		Screens.idle(300);
		assertEquals(StudyFragment.class, content(main).getClass());
		main.findViewById(R.id.menu_messages).performClick();
		Screens.idle(300);
		assertEquals(MainFragment.class, content(main).getClass());

		main.findViewById(R.id.menu_logout).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(1000).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Logout must also sign out of IMClient, not only return to LoginActivity.
		assertFalse(IMClient.getInstance().isLoggedIn());
	}

	@Test
	public void startSyncsClassesContactsAndClassRows() throws Exception {
		MainActivity main = (MainActivity) LoginAs.login("13900000002", "222222", false);
		// The 3 s idle gives the start-up sync time to write classes and contacts to the local
		// database.
		Screens.idle(3000);
		DataHelper db = DataHelper.getHelper(main);
		List<String> classes = new ArrayList<String>();
		for (ClassRoom room : db.getClassRoomDao().queryForEq("loginName", "13900000002")) {
			classes.add(room.getId() + " " + room.getName());
		}
		// The expected string fixes both the ids and the order in which queryForEq returns the
		// rooms.
		assertEquals("[501 一年级-1班, 502 三年级-2班]", classes.toString());
		List<String> contacts = new ArrayList<String>();
		// queryRaw returns each row as a String[], so c[0] is the selected name column.
		for (String[] c : db.getContactDao().queryRaw("select name from Contact where loginName = ?", "13900000002")) {
			contacts.add(c[0]);
		}
		assertTrue(contacts.toString(), contacts.contains("王丽") && contacts.contains("赵强") && contacts.contains("李建国"));
		List<String> rows = rows(main);
		for (String name : new String[] { "班级群聊  " + CLASS1, "班级群聊  " + CLASS2, "班级空间  " + CLASS1, "班级空间  " + CLASS2 }) {
			assertTrue(name + " in " + rows, rows.contains(name));
		}
	}

	@Test
	public void teacherOpensVClassFromTheNotice() throws Exception {
		MainActivity main = (MainActivity) LoginAs.login("13800000002", "654321", true);
		// This account must get the action_page1 notice with its teacher page loaded in the
		// WebView; the account in vClassUserSeesNoticeOnceUntilDismissed gets action_page instead.
		View page = main.findViewById(R.id.action_page1);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("http://portal.example:8080/justone/dzxy/khd_dzxy_teacher.jsp",
				shadowOf((WebView) main.findViewById(R.id.action_webview)).getLastLoadedUrl());
		main.findViewById(R.id.action_button1).performClick();
		assertEquals(View.GONE, page.getVisibility());
		// After the button, the app's request is expected to set NetVclass.HAS_SHORTDN to 1. The
		// server's grouplist reply, fetched with the same access token, must agree.
		Screens.idle(2000);
		assertEquals(1, NetVclass.HAS_SHORTDN);
		JSONObject groups = post("commandtype=grouplist&token=" + BaseApplication.getInstance().getAccessToken());
		assertEquals(1, groups.getInt("has_shortdn"));
	}

	@Test
	public void phoneNumberChangesWithSmsCode() throws Exception {
		MainActivity main = (MainActivity) LoginAs.login("13900000003", "333333", false);
		main.findViewById(R.id.menu_phone_setting).performClick();
		PhoneSettingActivity phone = Screens.openNext(1000);
		// Submitting the empty form is stopped first by the current-password rule.
		phone.findViewById(R.id.submit).performClick();
		assertEquals("当前密码不能为空", dialogText());
		// A ten-digit number fails the phone-number check, so no code is requested.
		type(phone, R.id.input_phone_num, "1390000000");
		phone.findViewById(R.id.input_validate_code_btn).performClick();
		assertEquals("手机号输入不正确", dialogText());

		type(phone, R.id.input_phone_num, "13900000003");
		phone.findViewById(R.id.input_validate_code_btn).performClick();
		Screens.idle(1500);
		assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
		// smsType 4 selects the code issued for this phone change; ret 1 from the same call later
		// means no such code remains.
		String code = get("/test/smscode?account=13900000003&smsType=4").getString("code");
		type(phone, R.id.input_cur_passsword, "333333");
		type(phone, R.id.input_validate_code, code);
		phone.findViewById(R.id.submit).performClick();
		Screens.idle(1500);
		assertEquals("修改手机号码成功！", ShadowToast.getTextOfLatestToast());
		// the code is used up
		assertEquals(1, get("/test/smscode?account=13900000003&smsType=4").getInt("ret"));
	}

	@Test
	public void parentSwitchesChild() throws Exception {
		MainActivity main = (MainActivity) LoginAs.login("13900000002", "222222", false);
		assertEquals(MainFragment2.class, content(main).getClass());
		main.findViewById(R.id.menu_child_switch).performClick();
		JxActivity jx = Screens.openNext(1000);
		assertEquals("陈一一 ▼", text(jx, R.id.jx_child));
		jx.findViewById(R.id.jx_child).performClick();
		// The child picker is a PopupWindow. Item 1 is the second child, and performItemClick with
		// a null view is enough for its listener.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Screens.idle(100);

		assertEquals("陈二二 ▼", text(jx, R.id.jx_child));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		// The broadcast carries the chosen AccountChild as "My_Student". The choice must also be
		// stored as defaultChild for user 2002 in the local database.
		assertEquals("com.ralsarex.educloud.ah.JXFragement", last.getAction());
		assertEquals(3003, ((AccountChild) last.getSerializableExtra("My_Student")).getId());
		assertEquals(3003, DataHelper.getHelper(jx).getAccountChildDao().queryBuilder().where()
				.eq("userid", 2002).and().eq("defaultChild", 1).queryForFirst().getId());
	}

	@Test
	public void webPageSaysLoginExpired() throws Exception {
		// web builds the intent directly, so the page opens without login and without the main
		// screen.
		HtmlAppActivity page = Screens.open(web("http://portal.example:8080/app/detail"));
		assertEquals("详情", text(page, R.id.tvTilte));
		assertEquals("http://portal.example:8080/app/detail",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		// The "unauthorized" reply must raise the login-expired dialog, whose OK closes the page.
		showSource(page, "{\"error\":\"unauthorized\"}");
		assertEquals("您的登录信息已失效,请重新登录", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void backTwiceLeaves() {
		MainActivity main = (MainActivity) LoginAs.login("13800000001", "123456", true);
		main.onBackPressed();
		assertEquals("再按一次退出和教育", ShadowToast.getTextOfLatestToast());
		// nextStarted(0) checks without waiting: the first back press only shows a toast. The
		// second press, with nothing between them, starts the home screen.
		assertEquals(null, Screens.nextStarted(0));
		main.onBackPressed();
		assertTrue(Screens.nextStarted(0).hasCategory(Intent.CATEGORY_HOME));
	}

	// ---- rules the screens above rest on ----

	@Test
	public void vClassUserSeesNoticeOnceUntilDismissed() {
		MainActivity main = (MainActivity) LoginAs.login("13800000001", "123456", true);
		View page = main.findViewById(R.id.action_page);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(main.getString(R.string.action_teacher_text), text(main, R.id.action_text));
		main.findViewById(R.id.action_button).performClick();
		assertEquals(View.GONE, page.getVisibility());
		// Rebuilding MainActivity with the same intent shows that the dismissal was stored, not
		// only applied to the view.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.action_page).getVisibility());
	}

	@Test
	public void restartKeepsClassRowsAndDropsLeftClasses() {
		MainActivity main = (MainActivity) LoginAs.login("13800000001", "123456", true);
		Screens.idle(1500);
		// a class chat of a class the teacher has left
		ContentValues cv = new ContentValues();
		cv.put("account_name", "13800000001");
		cv.put("buddy_id", "1034999");
		cv.put("body", "");
		cv.put("type", 1);
		cv.put("chat_type", 1);
		cv.put("thread_type", 0);
		main.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
		// opened again, as the chat notification does
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		Screens.idle(1500);
		assertEquals("[1034501]", classChats(main).toString());
	}

	@Test
	public void phoneChangeWithWrongCodeShowsServerMessage() {
		MainActivity main = (MainActivity) LoginAs.login("13900000001", "111111", false);
		main.findViewById(R.id.menu_phone_setting).performClick();
		PhoneSettingActivity phone = Screens.openNext(1000);
		type(phone, R.id.input_cur_passsword, "111111");
		type(phone, R.id.input_phone_num, "13900000001");
		// "000000x" cannot match an issued code, so the toast must carry the server's refusal
		// text.
		type(phone, R.id.input_validate_code, "000000x");
		phone.findViewById(R.id.submit).performClick();
		Screens.idle(1500);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageWithBadGrantOrBadAddress() throws Exception {
		HtmlAppActivity page = Screens.open(web("http://portal.example:8080/app/detail"));
		showSource(page, "{\"error\":\"invalid_grant\"}");
		assertEquals("地址解析错误,请联系管理员", dialogText());
		// A URL without a scheme is refused as the page opens: a toast is shown and the activity
		// finishes.
		HtmlAppActivity bad = Screens.open(web("portal.example/app"));
		assertEquals("地址格式错误", ShadowToast.getTextOfLatestToast());
		assertTrue(bad.isFinishing());
	}

	// ---- helpers ----

	/** What StudyShowFragment starts for a banner. */
	private static Intent web(String url) {
		// The "title" extra "详情" is what the tests expect in tvTilte.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", "详情");
		return intent;
	}

	/** The page's text reaches the app through its JavaScript object, on the page's own thread. */
	private static void showSource(HtmlAppActivity page, final String text) throws Exception {
		// Finds the object the page registered as "local_obj" and calls its showSource by
		// reflection on another thread, as a page script would. join waits for that call, and the
		// idle then runs whatever it posted to the main looper.
		final Object js = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("local_obj");
		Thread thread = new Thread(() -> {
			try {
				java.lang.reflect.Method show = js.getClass().getMethod("showSource", String.class);
				show.setAccessible(true);
				show.invoke(js, text);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		thread.join();
		Screens.idle(200);
	}

	private static List<String> rows(Activity main) {
		// Rows are built with adapter.getView rather than read from the ListView's children. The
		// list needs no layout pass, and every row counts, whether visible or not.
		ListView list = (ListView) main.findViewById(R.id.main_list);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.buddy_name)).getText().toString());
		}
		return names;
	}

	private static void click(Activity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// A fresh row view, the position and the adapter's item id are passed, as a real tap would
		// pass them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static List<String> classChats(Activity main) {
		// Reads the teacher account's class threads (thread_type 0) straight from the provider,
		// sorted by buddy_id so the result compares as a fixed string. The cursor is closed before
		// returning.
		Cursor c = main.getContentResolver().query(Ws.ThreadTable.CONTENT_URI, new String[] { "buddy_id" },
				"account_name=? and thread_type=0", new String[] { "13800000001" }, "buddy_id");
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	private static android.support.v4.app.Fragment content(MainActivity main) {
		// The fragment currently shown in content_frame, which the tests compare by class.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String dialogText() {
		// assertNotNull fails when no dialog was shown. Otherwise the result is the latest
		// dialog's contentTextView text.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return ((TextView) d.findViewById(R.id.contentTextView)).getText().toString();
	}

	private static JSONObject get(String path) throws Exception {
		// A plain GET to the test endpoints, such as smscode, on port 8801.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8801" + path).openConnection();
		return read(c);
	}

	/**
	 * The form string is written as it is, so its values must already be URL-encoded by the
	 * caller.
	 */
	private static JSONObject post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://127.0.0.1:8801/classSpace/module/terminalTYPT/terminalTYPT").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		return read(c);
	}

	/**
	 * Reads the whole body as UTF-8 and parses it as one JSON object. An HTTP error status makes
	 * getInputStream throw.
	 */
	private static JSONObject read(HttpURLConnection c) throws Exception {
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return new JSONObject(body);
	}
}
