/*
 * Tests the app's ChatService end to end against the local test server. Each test logs a parent in
 * through Peers.login, and start waits until the service is ready and the server's imstate shows
 * the user online. A second user's WebSocket (Peers.Im) or the server's impush endpoint then sends
 * traffic. The results are read from the app's content-provider tables, Robolectric's notification
 * shadow and the chat screens. tearDown closes the peer and destroys ChatService, so each test
 * begins without a connection.
 */
package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.im.service.IChatService;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** ChatService over the WebSocket, bound by the login as the app binds it, with a second user's ChatService. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

	private String me; // the logged-in parent's login name
	private Application app;
	/**
	 * Stays null unless a test opens a second user; tearDown checks for that.
	 */
	private Peers.Im peer;

	/** Logs in; the login binds ChatService and logs it in with the class-work token. */
	private MainActivity start(final String account, String password, final long userId) throws Exception {
		me = account;
		app = RuntimeEnvironment.getApplication();
		MainActivity main = Peers.login(account, password, false);
		// Both the app's side (bound service ready) and the server's side (user online) must hold
		// before a test acts.
		Peers.waitFor("chat service logged in", () -> {
			try {
				return chat() != null && chat().ready()
						&& Peers.get("http://127.0.0.1:8801/test/imstate?userid=" + userId).getBoolean("online");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Leaves time for main-thread work queued by the login to run before the test starts
		// sending.
		Screens.idle(1500);
		return main;
	}

	@After
	public void tearDown() {
		if (peer != null) {
			peer.close();
		}
		Peers.stop();
	}

	private static IChatService chat() {
		// Null until BaseApplication has bound the service, which start's wait covers.
		return BaseApplication.getInstance().getChatService();
	}

	private int count(android.net.Uri uri, String where, String... args) {
		// Rows matching where, with ? filled from args in order; the cursor is closed before
		// returning.
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private int unread(String buddyId) {
		// Expects a thread row for the buddy; without one, moveToFirst leaves the cursor
		// unpositioned and getInt throws.
		Cursor c = app.getContentResolver().query(Ws.ThreadTable.CONTENT_URI, null, "account_name=? and buddy_id=?",
				new String[] { me, buddyId }, null);
		c.moveToFirst();
		int n = c.getInt(c.getColumnIndexOrThrow("unread_count"));
		c.close();
		return n;
	}

	private List<Notification> notifications() {
		// Only notifications still posted are listed; a cancelled one drops out, which lets tests
		// check that it was taken back.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void peerSays(long to, String text) throws Exception {
		// The WebSocket send action: the receiver's numeric user id and a txt body.
		peer.send(new JSONObject().put("action", "send").put("to", to).put("content_type", "txt").put("content", text)
				.toString());
	}

	@Test
	public void loginBringsFriendsIntoContactTable() throws Exception {
		start("13900000001", "111111", 2001);
		// Friends arrive some time after login, so their first row is awaited before counting.
		Peers.waitFor("friends", () -> count(Ws.ContactTable.CONTENT_URI, "account_name=?", me) > 0);
		// the teachers and the other parent of class 501, as friends and as class friends
		assertEquals(3, count(Ws.ContactTable.CONTENT_URI, "account_name=? and contact_type=1", me));
		assertEquals(1, count(Ws.ContactTable.CONTENT_URI, "account_name=? and contact_type=2 and name=? and group_id=501",
				me, "王丽"));
	}

	/** The message's row names its sender and opens its chat, where it is read. */
	@Test
	public void incomingMessageGoesToConversationListWithNotification() throws Exception {
		MainActivity main = start("13900000003", "333333", 2003); // parent of class 502
		// Turns sound off for user 2003, which the notification's defaults below reflect.
		chat().setNotifyStatus(2003, "setting_sound_switch", false);
		peer = new Peers.Im(1002);
		peerSays(2003, "请查收作业");
		// Exactly one stored row, so the message was not saved twice.
		Peers.waitFor("message", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and body=?", me, "请查收作业") == 1);
		Screens.idle(200);
		// The thread's buddy id is the peer's user id with the 1034_ prefix, as in Peers.Mq.
		assertEquals(1, unread("1034_1002"));
		// The first posted notification is the one for this message.
		Notification n = notifications().get(0);
		assertEquals("赵强 发来新消息", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("请查收作业", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// sound off, vibration on
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, n.defaults);

		ChatActivity chat = Peers.openRow(main, "赵强").get();
		assertEquals("赵强", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
		assertEquals("[请查收作业]", Peers.rows((ListView) chat.findViewById(R.id.chat_list), R.id.chat_item_text));
		// Opening the chat marks the thread read.
		assertEquals(0, unread("1034_1002"));
	}

	/** While the chat is shown its messages are read at once and not notified; once it is left (-99) both come back. */
	@Test
	public void openChatResetsUnreadAndClearedMarkNotifiesAgain() throws Exception {
		MainActivity main = start("13900000001", "111111", 2001);
		peer = new Peers.Im(1001);
		peerSays(2001, "在吗");
		Peers.waitFor("message", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and body=?", me, "在吗") >= 1);
		Screens.idle(200);
		ActivityController<ChatActivity> chat = Peers.openRow(main, "王丽");
		// Opening the chat cancels the notification posted for its earlier message.
		assertEquals(0, notifications().size()); // its notification is taken back

		peerSays(2001, "明天见");
		Peers.waitFor("message", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and body=?", me, "明天见") >= 1);
		Screens.idle(200);
		// Both messages show in arrival order, and the second is read at once and not notified.
		assertEquals("[在吗][明天见]", Peers.rows((ListView) chat.get().findViewById(R.id.chat_list), R.id.chat_item_text));
		assertEquals(0, unread("1034_1001"));
		assertEquals(0, notifications().size());

		// Pausing the activity is how the test leaves the chat.
		chat.pause();
		peerSays(2001, "好的");
		Peers.waitFor("message", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and body=?", me, "好的") >= 1);
		Screens.idle(200);
		// After leaving, a new message counts as unread and is notified again.
		assertEquals(1, unread("1034_1001"));
		assertEquals(1, notifications().size());
	}

	@Test
	public void heartbeatIsAnswered() throws Exception {
		start("13900000001", "111111", 2001);
		// Heartbeats recorded so far, read before the push so that an answer can be told apart
		// from earlier ones.
		int before = Peers.get("http://127.0.0.1:8801/test/imstate?userid=2001").getInt("heartbeats");
		// A ret of 0 means the server accepted the push of a heartbeat to user 2001.
		assertEquals(0, Peers.get("http://127.0.0.1:8801/test/impush?userid=2001&type=hb").getInt("ret"));
		Peers.waitFor("hb answer", () -> {
			try {
				return Peers.get("http://127.0.0.1:8801/test/imstate?userid=2001").getInt("heartbeats") > before;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void newsPushIsStoredAndNotified() throws Exception {
		start("13900000001", "111111", 2001);
		// The title and content are percent-encoded UTF-8 forms of the notification title and body
		// checked below.
		assertEquals(0, Peers.get("http://127.0.0.1:8801/test/impush?userid=2001&type=top_detail&title=%E6%A0%A1%E5%9B%AD%E5%BF%AB%E8%AE%AF"
				+ "&content=%E8%BF%90%E5%8A%A8%E4%BC%9A").getInt("ret"));
		// News pushes are stored as messages under buddy id 9.
		Peers.waitFor("news row", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and buddy_id=9 and body=?", me, "运动会") >= 1);
		Screens.idle(200);
		assertEquals("校园快讯 发来新消息", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void aNetworkBackUpBringsANewSession() throws Exception {
		start("13900000001", "111111", 2001);
		// The server's count of logins by user 2001 before the network goes down.
		int logins = imstate().getInt("logins");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// A disconnected active network, then the connectivity broadcast the app listens for.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				up.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screens.idle(500);
		// No login is attempted while the network is down.
		assertEquals(logins, imstate().getInt("logins"));
		shadowOf(cm).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Restoring the network must bring a fresh login, not only a still-ready service.
		Peers.waitFor("a new login", () -> {
			try {
				return imstate().getInt("logins") > logins && chat().ready();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** A five-byte JPEG in the app's cache. */
	private File photo() throws Exception {
		File pic = new File(app.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(pic);
		// Five bytes, the first two being JPEG's start-of-image marker; the upload must deliver
		// exactly these five.
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		out.close();
		return pic;
	}

	private static JSONObject imstate() throws Exception {
		return Peers.get("http://127.0.0.1:8801/test/imstate?userid=2001");
	}

	@Test
	public void pictureAndVoiceAreUploadedThenSentToTheBuddy() throws Exception {
		start("13900000001", "111111", 2001);
		peer = new Peers.Im(1001);
		File pic = photo();
		chat().sendPicFile(1001, pic.getAbsolutePath(), 0, 0, 5);
		// A type 3 row with outbound status 1 is a picture sent; it is awaited before the peer is
		// read.
		Peers.waitFor("sent", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and type=3 and outbound_status=1", me) == 1);

		JSONObject m = peer.next("message");
		assertEquals("picture", m.getString("content_type"));
		assertEquals(2001, m.getJSONObject("from").getLong("id"));
		// Downloads the uploaded file from the URL carried in the message.
		byte[] got = new java.net.URL(m.getString("content")).openStream().readAllBytes();
		assertEquals(5, got.length);

		chat().sendVoiceFile(1001, pic.getAbsolutePath(), 0, 3, 0, 5); // any file is a recording to the upload
		// A type 2 row with outbound status 1 is a sent voice message.
		Peers.waitFor("voice sent", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and type=2 and outbound_status=1", me) == 1);
		m = peer.next("message");
		assertEquals("audio", m.getString("content_type"));
		// The content is a 3 and a comma followed by the uploaded file's URL.
		assertTrue(m.getString("content").startsWith("3,http"));
	}

	/** A picture uploaded while the connection is down (dropped, no network to come back on) is marked failed, not sent. */
	@Test
	public void pictureSentWhileDisconnectedIsMarkedFailed() throws Exception {
		start("13900000001", "111111", 2001);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is down first, so once the server closes the socket there is no network to
		// reconnect on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				cm.getActiveNetworkInfo().getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		// Asks the server to close user 2001's connection.
		assertEquals(0, Peers.get("http://127.0.0.1:8801/test/impush?userid=2001&type=close").getInt("ret"));
		Peers.waitFor("connection closed", () -> {
			try {
				return !chat().ready();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		File pic = photo();
		chat().sendPicFile(1001, pic.getAbsolutePath(), 0, 0, 5);
		// Any outbound status other than 0 means the send has been answered; -1 means it failed.
		Peers.waitFor("answered", () -> count(Ws.MessageTable.CONTENT_URI, "account_name=? and type=3 and outbound_status!=0", me) == 1);
		assertEquals(1, count(Ws.MessageTable.CONTENT_URI, "account_name=? and type=3 and outbound_status=-1", me));
	}
}
