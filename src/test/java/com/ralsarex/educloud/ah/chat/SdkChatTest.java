package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import info.emm.messenger.IMClient;
import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.cmdMessageBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The messaging SDK (IMClient over VYService and the broker) and the chat screen, with a second user's device. */
@RunWith(RobolectricTestRunner.class)
public class SdkChatTest {

	private Peers.Mq peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		Peers.stop();
	}

	/** The texts of the rows a list shows. */
	private static String rows(ListView list, int textId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append('[').append(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText())
					.append(']');
		}
		return sb.toString();
	}

	/** Opens the chat screen with the Bundle the contacts and group screens give it. */
	private static ChatActivity openChat(String chatId, int chatType, String name) {
		Bundle data = new Bundle();
		data.putString("chatid", chatId);
		data.putInt("chattype", chatType);
		data.putInt("type", chatType == 0 ? 1 : 5);
		data.putString("name", name);
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("data", data));
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_input)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	@Test
	public void incomingMessageReachesConversationList() throws Exception {
		MainActivity main = Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		peer = new Peers.Mq(2002);
		peer.sendText("1034_1002", 0, "老师好");

		Peers.waitFor("thread row", () -> Peers.count(main.getContentResolver().query(Ws.ThreadTable.CONTENT_URI, null,
				"account_name=? and buddy_id=? and msg_body=? and unread_count=1",
				new String[] { "13800000002", "1034_2002", "老师好" }, null)) == 1);
		Screens.idle(300);
		assertTrue(rows((ListView) main.findViewById(R.id.main_list), R.id.msg_text).startsWith("[老师好]"));
	}

	/** A login of the account on another device ends this device's session; the broker refuses its token (4). */
	@Test
	public void loginOnAnotherDeviceSendsThisOneToTheLoginScreen() throws Exception {
		MainActivity main = Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		peer = new Peers.Mq(1002);
		Intent next = Screens.nextStarted(15000);
		assertEquals(1, next.getIntExtra("logout", 0));
		assertTrue(main.isFinishing());
		Screens.open(next);
		assertEquals("帐号已在其他设备上登录", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(IMClient.getInstance().isLoggedIn());
	}

	@Test
	public void chatWithContactSendsAndShowsReply() throws Exception {
		Peers.login("13800000001", "123456", true);
		Peers.connectSdk();
		peer = new Peers.Mq(2001, "u/m/1034_2001/+");
		ChatActivity chat = openChat("2001", 0, "李建国");
		assertEquals("李建国", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

		type(chat, "明天开家长会");
		Value[] m = peer.next();
		assertEquals("[1,0,0,\"1034_1001\",\"1034_2001\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");
		assertEquals("明天开家长会", new String(m[5].asRawValue().getByteArray(), "UTF-8"));

		peer.sendText("1034_1001", 0, "好的，准时到");
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		Peers.waitFor("reply shown", () -> list.getAdapter().getCount() == 2);
		assertEquals("[明天开家长会][好的，准时到]", rows(list, R.id.chat_item_text));
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
	}

	@Test
	public void groupChatSendsToGroupTopicAndShowsMembersMessages() throws Exception {
		Peers.login("13800000001", "123456", true);
		Peers.connectSdk();
		// the start's sync writes the class rows (the class space row last) in the background
		Peers.waitFor("class rows", () -> Peers.count(RuntimeEnvironment.getApplication().getContentResolver().query(
				Ws.ThreadTable.CONTENT_URI, null, "account_name=? and buddy_id=50100", new String[] { "13800000001" }, null)) == 1);
		peer = new Peers.Mq(2002, "g/m/1034501/+");
		ChatActivity chat = openChat("1034501", 1, "一年级-1班");

		type(chat, "大家好");
		Value[] m = peer.next();
		assertEquals("[1,0,1,\"1034_1001\",\"1034501\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");

		peer.sendText("1034501", 1, "王老师好");
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// the group's thread also holds the class row the start wrote; the chat ends with the two messages
		Peers.waitFor("group message shown", () -> rows(list, R.id.chat_item_text).endsWith("[大家好][王老师好]"));
	}

	/** A cmd message carries its chat type like every other, and the time is a msgpack integer (milliseconds). */
	@Test
	public void cmdMessageIsPackedWithChatTypeAndIntegerTime() throws Exception {
		Peers.login("13800000002", "654321", true);
		Peers.connectSdk();
		peer = new Peers.Mq(2002, "u/m/1034_2002/+");
		VYMessage cmd = VYMessage.createSendMessage(VYMessage.Type.CMD);
		cmd.setTo("1034_2002");
		cmd.addBody(new cmdMessageBody("typing"));
		IMClient.getInstance().SendMessage(cmd);

		Value[] m = peer.next();
		assertEquals(7, m.length);
		assertEquals("[1,4,0,\"1034_1002\",\"1034_2002\"]", "[" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "]");
		assertEquals("typing", new String(m[5].asRawValue().getByteArray(), "UTF-8"));
		assertEquals(cmd.getMsgTime(), m[6].asIntegerValue().getLong());
	}
}
