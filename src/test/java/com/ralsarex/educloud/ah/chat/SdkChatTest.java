/*
 * Drives the app end to end under Robolectric against the local server and message broker. Each
 * test logs in through Peers and connects the messaging SDK. A Peers.Mq client stands in for a
 * second user's device, sending packed messages and reading back what this device publishes as
 * msgpack Value arrays. In these arrays entry 0 is 1, entry 1 is the message type (0 text, 1
 * voice, 2 picture, 4 cmd), entry 2 the chat type (0 single, 1 group), then sender and target ids,
 * then the body or the attachment. The peer field is shared with tearDown, which closes it and
 * stops Peers after every test.
 */
package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.ChatGroupMemActivity;
import com.ralsarex.educloud.ah.activity.ContactsGroupMembersActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import info.emm.messenger.ChatManager;
import info.emm.messenger.IMClient;
import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.cmdMessageBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import javax.imageio.ImageIO;

/** The messaging SDK (IMClient over VYService and the broker) and the chat screen, with a second user's device. */
@RunWith(RobolectricTestRunner.class)
public class SdkChatTest {

	/**
	 * This test's second device. Tests that need none leave it null, which tearDown checks before
	 * closing it.
	 */
	private Peers.Mq peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		// Peers.stop runs after every test, whether or not a peer was made.
		Peers.stop();
	}

	/** Opens the chat screen with the Bundle the contacts and group screens give it. */
	private static ChatActivity openChat(String chatId, int chatType, String name) {
		Bundle data = new Bundle();
		data.putString("chatid", chatId);
		data.putInt("chattype", chatType);
		// The type extra is derived from the chat type: 0 (single) gives 1, and any group chat
		// type gives 5.
		data.putInt("type", chatType == 0 ? 1 : 5);
		data.putString("name", name);
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("data", data));
	}

	/**
	 * Sets the input text and clicks send. The click makes the chat pack and publish the message,
	 * which the peer then reads with next().
	 */
	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_input)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	@Test
	public void incomingMessageReachesConversationList() throws Exception {
		// Ids carry a 1034_ prefix: the peer built as 2002 shows up as buddy 1034_2002, and it
		// addresses this device's user as 1034_1002.
		MainActivity main = Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		peer = new Peers.Mq(2002);
		peer.sendText("1034_1002", 0, "老师好");

		// The thread table is written in the background, so the test polls until exactly one row
		// for the sender holds the text with one unread.
		Peers.waitFor("thread row", () -> Peers.count(main.getContentResolver().query(Ws.ThreadTable.CONTENT_URI, null,
				"account_name=? and buddy_id=? and msg_body=? and unread_count=1",
				new String[] { "13800000002", "1034_2002", "老师好" }, null)) == 1);
		Screens.idle(300);
		// Peers.rows joins the row texts in brackets, so the newest conversation's text comes
		// first.
		assertTrue(Peers.rows((ListView) main.findViewById(R.id.main_list), R.id.msg_text).startsWith("[老师好]"));
	}

	/** A message that comes while no listener is registered is still held in its conversation. */
	@Test
	public void messageWithNoListenerIsStillHeld() throws Exception {
		Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		// With the app's listener removed, the SDK's ChatManager alone must store the message, and
		// its single-chat conversation for the sender counts it as unread.
		IMClient.getInstance().removeEventListener(MessageListener.getInstance());
		peer = new Peers.Mq(2002);
		peer.sendText("1034_1002", 0, "老师好");
		Peers.waitFor("held", () -> ChatManager.getInstance().getConversation("1034_2002", VYMessage.ChatType.CHATTYPE_SINGLE)
				.getUnReadCount() == 1);
	}

	/** A checkuserpwd result that has no error code of its own (3) still ends the login: the main screen opens without chat. */
	@Test
	public void unknownLoginResultStillEndsTheLogin() throws Exception {
		// Tells the test server to answer the next checkuserpwd with result 3 before the login
		// starts.
		Peers.get("http://127.0.0.1:8801/test/sdkresult?result=3");
		MainActivity main = Peers.login("13800000002", "654321", true);
		// haslogin 0 on the main screen's intent marks a login that ended without chat.
		assertEquals(0, main.getIntent().getIntExtra("haslogin", 1));
	}

	/** A login of the account on another device ends this device's session; the broker refuses its token (4). */
	@Test
	public void loginOnAnotherDeviceSendsThisOneToTheLoginScreen() throws Exception {
		MainActivity main = Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		// The peer uses id 1002, this device's own user, so connecting it is the login on another
		// device.
		peer = new Peers.Mq(1002);
		// The app answers by starting the login screen with logout set to 1. Up to 15 s is allowed
		// for the broker round trip.
		Intent next = Screens.nextStarted(15000);
		assertEquals(1, next.getIntExtra("logout", 0));
		assertTrue(main.isFinishing());
		// Opening that intent shows the dialog whose message is checked next, and by then the SDK
		// must be logged out.
		Screens.open(next);
		assertEquals("帐号已在其他设备上登录", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(IMClient.getInstance().isLoggedIn());
	}

	@Test
	public void chatWithContactSendsAndShowsReply() throws Exception {
		Peers.login("13800000001", "123456", true);
		Peers.connectSdk();
		// The second argument is the topic the peer listens on, so next() returns what this device
		// publishes to user 1034_2001.
		peer = new Peers.Mq(2001, "u/m/1034_2001/+");
		ChatActivity chat = openChat("2001", 0, "李建国");
		assertEquals("李建国", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

		type(chat, "明天开家长会");
		Value[] m = peer.next();
		// The header of a sent text: 1, type 0, chat type 0, then the sender and receiver ids. The
		// body in m[5] is raw UTF-8 bytes.
		assertEquals("[1,0,0,\"1034_1001\",\"1034_2001\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");
		assertEquals("明天开家长会", new String(m[5].asRawValue().getByteArray(), "UTF-8"));

		peer.sendText("1034_1001", 0, "好的，准时到");
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// The list holds both the sent message and the reply, so a count of 2 means the reply
		// arrived. The input field must be empty after sending.
		Peers.waitFor("reply shown", () -> list.getAdapter().getCount() == 2);
		assertEquals("[明天开家长会][好的，准时到]", Peers.rows(list, R.id.chat_item_text));
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
	}

	@Test
	public void groupChatSendsToGroupTopicAndShowsMembersMessages() throws Exception {
		Peers.login("13800000001", "123456", true);
		Peers.connectSdk();
		// the start's sync writes the class rows (the class space row last) in the background
		Peers.waitFor("class rows", () -> Peers.count(RuntimeEnvironment.getApplication().getContentResolver().query(
				Ws.ThreadTable.CONTENT_URI, null, "account_name=? and buddy_id=50100", new String[] { "13800000001" }, null)) == 1);
		// Group topics and ids use the bare form 1034501, not the 1034_ user form.
		peer = new Peers.Mq(2002, "g/m/1034501/+");
		ChatActivity chat = openChat("1034501", 1, "一年级-1班");

		type(chat, "大家好");
		Value[] m = peer.next();
		// Chat type 1 marks a group send, and the target is the group id rather than a user.
		assertEquals("[1,0,1,\"1034_1001\",\"1034501\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");

		peer.sendText("1034501", 1, "王老师好");
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// the class row that the start wrote in the group's thread is no message
		Peers.waitFor("group message shown", () -> list.getAdapter().getCount() == 2);
		assertEquals("[大家好][王老师好]", Peers.rows(list, R.id.chat_item_text));
	}

	/** A cmd message carries its chat type like every other, and the time is a msgpack integer (milliseconds). */
	@Test
	public void cmdMessageIsPackedWithChatTypeAndIntegerTime() throws Exception {
		Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		peer = new Peers.Mq(2002, "u/m/1034_2002/+");
		// The CMD message is built directly through the SDK, without the chat screen.
		VYMessage cmd = VYMessage.createSendMessage(VYMessage.Type.CMD);
		cmd.setTo("1034_2002");
		cmd.addBody(new cmdMessageBody("typing"));
		IMClient.getInstance().SendMessage(cmd);

		Value[] m = peer.next();
		// Seven entries: the five header fields, the command text in m[5] and the send time in
		// m[6]. The time must equal the message's own msgTime, read as a msgpack integer.
		assertEquals(7, m.length);
		assertEquals("[1,4,0,\"1034_1002\",\"1034_2002\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");
		assertEquals("typing", new String(m[5].asRawValue().getByteArray(), "UTF-8"));
		assertEquals(cmd.getMsgTime(), m[6].asIntegerValue().getLong());
	}

	/**
	 * Returns the resource id that the voice icon's current drawable was created from, so the test
	 * can follow the playing animation frame by frame.
	 */
	private static int drawn(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.chat_item_voice)).getDrawable()).getCreatedFromResId();
	}

	/** A voice and a picture come in and show (the voice plays for its length); the chat sends an album picture and a held recording. */
	@Test
	public void pictureAndVoiceGoBothWays() throws Exception {
		MainActivity main = Peers.login("13800000001", "123456", true);
		Peers.connectSdk();
		peer = new Peers.Mq(2001, "u/m/1034_2001/+");
		peer.sendAttachment("1034_1001", 1, 2, new byte[2000]); // 2 s
		Peers.waitFor("voice row", () -> Peers.rows((ListView) main.findViewById(R.id.main_list), R.id.msg_text).contains("[语音]"));
		// Opening the conversation row in the main list gives the chat screen for that sender,
		// with the voice as row 0.
		ChatActivity chat = Peers.openRow(main, "李建国").get();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		View voice = list.getAdapter().getView(0, null, list);
		assertEquals("2\"", ((TextView) voice.findViewById(R.id.chat_item_text)).getText().toString());
		voice.findViewById(R.id.chat_item_voice).performClick();
		// One second into playback the icon shows the first playing frame. Polling for the third
		// frame waits for the animation to move on.
		Screens.idle(1000);
		assertEquals(R.drawable.chat_in_voice_playing_f1, drawn(voice));
		Peers.waitFor("played", () -> drawn(voice) == R.drawable.chat_in_voice_playing_f3);

		File png = File.createTempFile("sports", ".png");
		// A real 40 by 30 PNG is written, so the picture flow has a file it can decode and upload.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		chat.findViewById(R.id.chat_picture).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returning the file's URI as the picker's result starts the upload and then the send. The
		// test polls until the peer has received something.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Peers.waitFor("uploaded and sent", () -> !peer.received.isEmpty());
		Value[] m = peer.next();
		assertEquals("[1,2,0,\"1034_1001\",\"1034_2001\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");
		// For a picture, m[7] is an array whose entry 5 holds the uploaded file's URL. Fetching it
		// shows the upload reached the server.
		String url = new String(m[7].asArrayValue().get(5).asRawValue().getByteArray(), "UTF-8");
		assertTrue(new URL(url).openStream().readAllBytes().length > 0);

		View hold = chat.findViewById(R.id.chat_record);
		long t = SystemClock.uptimeMillis();
		// Holding the record button between DOWN and UP for 1.2 s of real time produces a
		// recording, and releasing the button sends it.
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(1200);
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
		m = peer.next();
		// Type 1 marks voice. In its attachment array, entry 0 is 1 and entry 1 holds at least
		// 1000 bytes of audio.
		assertEquals(1, m[1].asIntegerValue().getInt());
		assertEquals(1, m[7].asArrayValue().get(0).asIntegerValue().getInt());
		assertTrue(m[7].asArrayValue().get(1).asRawValue().getByteArray().length >= 1000);

		// The peer sends a picture back (type 2) with its sizes and the earlier URL. It becomes
		// the fourth row, after the voice in, the picture out and the voice out.
		peer.sendAttachment("1034_1001", 2, 40, 30, new byte[0], 40, 30, url.getBytes("UTF-8"), 100L);
		Peers.waitFor("picture shown", () -> list.getAdapter().getCount() == 4);
		View picture = list.getAdapter().getView(3, null, list);
		// A picture row shows its image and hides its text view.
		assertEquals(View.VISIBLE, picture.findViewById(R.id.chat_item_picture).getVisibility());
		assertEquals(View.GONE, picture.findViewById(R.id.chat_item_text).getVisibility());
	}

	/** A class group's chat opens its teachers and parents; a temporary group's chat opens its members from the server, whose "to chat" comes back. */
	@Test
	@Config(qualifiers = "w360dp-h1200dp")
	public void eachGroupChatOpensItsMembers() throws Exception {
		MainActivity main = Peers.login("13800000002", "654321", true);
		String classChat = "班级群聊  实验小学三年级-2班"; // not its class space row
		Peers.waitFor("class rows", () -> Peers.rows((ListView) main.findViewById(R.id.main_list), R.id.buddy_name).contains(classChat));
		// The class chat's members button opens ChatGroupMemActivity with the class's group id
		// (502) and its class name.
		ChatActivity chat = Peers.openRow(main, classChat).get();
		chat.findViewById(R.id.chat_members).performClick();
		Intent members = Screens.nextStarted(1000);
		assertEquals(ChatGroupMemActivity.class.getName(), members.getComponent().getClassName());
		assertEquals(502, members.getLongExtra("groupid", 0));
		assertEquals("三年级-2班", members.getStringExtra("clazzname"));

		// From the contacts tab, the group button opens a contact picker. Checking one contact and
		// confirming creates a temporary group and opens its chat.
		main.findViewById(R.id.menu_contacts).performClick();
		Screens.idle(1500);
		main.findViewById(R.id.rlyGroup).performClick();
		Activity picker = Screens.openNext(3000);
		Screens.idle(1000);
		ViewGroup contacts = (ViewGroup) picker.findViewById(R.id.contacts_list);
		// The picker's rows are scanned as direct children, and any row without a title view is
		// skipped by the null check.
		for (int i = 0; i < contacts.getChildCount(); i++) {
			TextView name = (TextView) contacts.getChildAt(i).findViewById(R.id.column_title);
			if (name != null && "刘芳".equals(name.getText().toString())) {
				contacts.getChildAt(i).findViewById(R.id.invite_ck).performClick();
			}
		}
		picker.findViewById(R.id.set).performClick();
		chat = Screens.open(Screens.nextStarted(5000));
		chat.findViewById(R.id.chat_members).performClick();
		// For a temporary group the members button opens ContactsGroupMembersActivity instead. The
		// test then waits until its grid, filled from the server, shows two members.
		Activity temp = Screens.openNext(1000);
		assertEquals(ContactsGroupMembersActivity.class, temp.getClass());
		Peers.waitFor("members", () -> ((GridView) temp.findViewById(R.id.grid_view)).getCount() == 2);
		// Its to-chat button finishes the members screen.
		temp.findViewById(R.id.to_chat).performClick();
		assertTrue(temp.isFinishing());
	}
}
