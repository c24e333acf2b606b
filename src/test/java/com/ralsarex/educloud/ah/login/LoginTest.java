/*
 * Exercises LoginActivity against the test server with a chat-service double. The helpers open the
 * login screen as the app start leaves it, pick the role, type the account and password, tap the
 * button, and return either the next started intent or a toast. Successful logins assert
 * MainActivity with haslogin 1, plus their side effects: contact classes, the saved class token
 * handed to chat, account rows and per-role history. Error paths assert the toast text and that no
 * screen starts. setUp installs a new double before each test, and tests install another before
 * each new login screen.
 */
package com.ralsarex.educloud.ah.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.LoginActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Logging in on the login screen as the start leaves it: manual, remembered, guest, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Records what the app handed to the chat service; token, name and uid are read in the
	 * assertions.
	 */
	private ChatServiceDouble chat;

	@Before
	public void setUp() {
		chat = ChatServiceDouble.install();
	}

	/** The login screen as the start leaves it. */
	static Activity loginScreen() {
		// Passes startApp a callback that does nothing.
		return Screens.startApp(a -> { });
	}

	/** Types the account and password with the role chosen, taps 登录 and returns what the app starts. */
	static Intent logIn(Activity login, String account, String password, boolean teacher) {
		tapLogin(login, account, password, teacher);
		// nextStarted waits up to 10 seconds for the screen the login starts.
		return Screens.nextStarted(10000);
	}

	static void tapLogin(Activity login, String account, String password, boolean teacher) {
		// The role is picked before the account is typed, because picking a role can refill the
		// phone field with that role's last account, as parentIsRememberedWithHistoryOfItsRole
		// shows.
		login.findViewById(teacher ? R.id.rd_teacher : R.id.rd_parent).performClick();
		((EditText) login.findViewById(R.id.input_phone)).setText(account);
		EditText pw = (EditText) login.findViewById(R.id.input_password);
		pw.requestFocus();
		pw.setText(""); // erases a remembered password's placeholder, then types
		pw.setText(password);
		login.findViewById(R.id.login).performClick();
	}

	/** The text of the first toast shown within ms (null if none), then checks that no screen was started. */
	static String toastAndStay(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls until any toast appears or ms runs out. With ms 0 the loop never runs, so only a
		// toast that is already shown counts.
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			Screens.idle(50);
		}
		// An extra 300 ms lets any start that would follow the toast take place, so the no-start
		// check below can see it.
		Screens.idle(300);
		// getNextStartedActivity takes the intent off Robolectric's queue, so it is seen only
		// once.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Returns the latest toast, which may be newer than the one that ended the loop.
		return ShadowToast.getTextOfLatestToast();
	}

	static void assertMain(Intent next, int haslogin) {
		assertNotNull("nothing started", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// -1 is the default, so a missing haslogin extra fails the comparison.
		assertEquals(haslogin, next.getIntExtra("haslogin", -1));
	}

	@Test
	public void teacherLogsInToMainWithContactsClassTokenAndIm() throws Exception {
		Activity login = loginScreen();
		Intent next = logIn(login, "13800000001", "123456", true);
		assertMain(next, 1); // 1: the IM SDK's checkuserpwd accepted the login
		// A successful login finishes the login screen.
		assertTrue(login.isFinishing());
		// Lets the main looper finish the work posted after the start before the stored data is
		// read.
		Screens.idle(300);

		// grouplist went into the local contact tables
		List<String> classes = new ArrayList<String>();
		for (ClazzWorkContactGroup g : BaseApplication.getInstance().getDataSource().getContactClass("13800000001")) {
			classes.add(g.group_name);
		}
		// Sorted so the order in which groups were stored does not matter.
		Collections.sort(classes);
		assertEquals("[一年级-1班]", classes.toString());
		// the class-work login saved its token, and the chat service was asked to log in with it
		String classToken = BaseApplication.getInstance().getSp().getString("13800000001_class_token", "");
		assertFalse(classToken.isEmpty());
		assertEquals(classToken, chat.token);
		assertEquals("13800000001", chat.name);
		assertEquals(1001, chat.uid);
		assertEquals("1", BaseApplication.getInstance().getSp().getString("user_type", ""));

		// Screens.open launches the intent to show that MainActivity really opens.
		assertTrue(Screens.open(next) instanceof MainActivity);
	}

	@Test
	public void parentIsRememberedWithHistoryOfItsRole() throws Exception {
		assertMain(logIn(loginScreen(), "13900000002", "222222", false), 1);
		// Three more logins in turn, each from a new login screen. A non-empty third element means
		// the teacher role.
		for (String[] a : new String[][] { { "13900000003", "333333", "" }, { "13900000001", "111111", "" },
				{ "13800000002", "654321", "teacher" } }) {
			ChatServiceDouble.install(); // the menu's logout, then the login screen again
			Activity login = Screens.open(new Intent(BaseApplication.getInstance(), LoginActivity.class));
			assertMain(logIn(login, a[0], a[1], !a[2].isEmpty()), 1);
		}
		// one row per account, whatever the number of logins
		assertEquals(4, DataHelper.getHelper(BaseApplication.getInstance()).getAccountDao().countOf());

		ChatServiceDouble.install();
		LoginActivity login = Screens.open(new Intent(BaseApplication.getInstance(), LoginActivity.class));
		// the last account comes back with its password remembered (a placeholder shows in its place)
		assertEquals("13800000002", ((EditText) login.findViewById(R.id.input_phone)).getText().toString());
		assertFalse(((EditText) login.findViewById(R.id.input_password)).getText().toString().isEmpty());

		// the history of the parent role: the three parents, latest first
		login.findViewById(R.id.rd_parent).performClick();
		assertEquals("13900000001", ((EditText) login.findViewById(R.id.input_phone)).getText().toString());
		// This tap opens the history popup, which the next line reads from the shadow application.
		login.findViewById(R.id.imgDownUser).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, so the list's
			// layout does not matter.
			TextView phone = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvUsPhone);
			shown.add(phone.getText().toString());
		}
		assertEquals("[13900000001, 13900000003, 13900000002]", shown.toString());

		// picking one fills its account and remembered password, and it logs in without typing
		shadowOf(list).performItemClick(2);
		assertEquals("13900000002", ((EditText) login.findViewById(R.id.input_phone)).getText().toString());
		// No password is typed; the remembered one is used.
		login.findViewById(R.id.login).performClick();
		assertMain(Screens.nextStarted(10000), 1);
	}

	@Test
	public void guestLogsInWithTheAppsGuestAccount() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.rd_parent).performClick();
		login.findViewById(R.id.text_youke).performClick();
		assertMain(Screens.nextStarted(10000), 1);
		AccountData guest = BaseApplication.getInstance().getDefaultAccount();
		assertEquals("10000000001", guest.getLoginname());
		assertEquals(1, guest.getYoukeType());
		// The chat token stays null, since the guest login never reached chat.
		assertNull("a guest does not log in to chat", chat.token);
	}

	@Test
	public void emptyFieldsShakeAndSaySo() {
		Activity login = loginScreen();
		login.findViewById(R.id.rd_teacher).performClick();
		// An empty account gives the toast and a shake animation on the phone field.
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入正确的帐号", ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.input_phone).getAnimation());

		((EditText) login.findViewById(R.id.input_phone)).setText("13800000001");
		// The phone is now set, but the password is still empty.
		login.findViewById(R.id.login).performClick();
		assertNotNull(login.findViewById(R.id.input_password).getAnimation());
		// With 0 ms, toastAndStay only reads the toast already shown and checks that no screen
		// started.
		assertEquals("请输入密码", toastAndStay(0));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		Activity login = loginScreen();
		tapLogin(login, "13800000002", "000000", true);
		// The wait here is up to 5 seconds, because the refusal comes from the server.
		assertEquals("帐号或密码错误", toastAndStay(5000));
		assertFalse(login.isFinishing());
		// The login button is enabled again after the failure.
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void expiredTokenStopsTheLoginAtTheContactList() throws Exception {
		Activity login = loginScreen();
		// Clears tokens left by other tests' logins; the reply is ignored.
		ServerCalls.get("/test/expire?account=13900000003"); // tokens left by other tests' logins
		login.findViewById(R.id.rd_parent).performClick();
		((EditText) login.findViewById(R.id.input_phone)).setText("13900000003");
		((EditText) login.findViewById(R.id.input_password)).setText("333333");
		login.findViewById(R.id.login).performClick();
		// The looper is paused: the login reply waits to be delivered while its token expires on the server.
		long end = System.currentTimeMillis() + 10000;
		// Polls the server until expired is non-zero, meaning this login's token was issued and
		// then expired. Thread.sleep does not run the looper, so the app's reply stays undelivered
		// meanwhile.
		while (ServerCalls.get("/test/expire?account=13900000003").optInt("expired") == 0) {
			assertTrue("no token was issued", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The login then fails with this toast at the contact-list step.
		assertEquals("登录失败", toastAndStay(5000));
		assertFalse(login.isFinishing());
	}

	@Test
	public void serverDownShowsTheNetworkError() {
		Activity login = loginScreen();
		// Saved so the finally block can restore it; otherwise later tests in the same JVM would
		// keep the broken proxy.
		ProxySelector before = ProxySelector.getDefault();
		// every connection goes through a proxy that is not there, as when the server can't be reached
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Port 1 on loopback refuses the connection, so every request fails.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			tapLogin(login, "13800000001", "123456", true);
			assertEquals(login.getString(R.string.network_not_avaiable), toastAndStay(5000));
		} finally {
			ProxySelector.setDefault(before);
		}
		// The login button is enabled again after the network failure.
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}
}
