/*
 * Checks, without a device, how the chat beans turn outgoing actions into JSON and incoming JSON
 * into typed messages, then checks the login password rule against the local test server. Each
 * assertion joins several fields into one pipe-separated string, so a single comparison covers the
 * whole shape of a packed or parsed object. The last test builds the expected password hash from
 * the same Des3 and MD5 helpers the client has, and posts it to checkuserpwd, which answers with a
 * numeric result code.
 */
package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;

import com.ralsarex.educloud.ah.im.bean.AuthError;
import com.ralsarex.educloud.ah.im.bean.FriendList;
import com.ralsarex.educloud.ah.im.bean.MessageIn;
import com.ralsarex.educloud.ah.im.bean.MessageOut;
import com.ralsarex.educloud.ah.im.bean.NewMessage;
import com.ralsarex.educloud.ah.im.bean.NoticeMessage;
import com.ralsarex.educloud.ah.im.bean.SendAction;
import com.ralsarex.educloud.ah.im.bean.LoginAction;

import com.ralsarex.educloud.ah.utils.Des3;

import info.emm.messenger.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatService's packing and parsing rules, and the SDK login's password rule on the server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * A buddy send carries a numeric to and no group_id, and a group send carries group_id and no
	 * to. The has() checks in the joined strings prove the missing key, so each packed action
	 * addresses exactly one target.
	 */
	@Test
	public void sendActionAddressesABuddyOrAGroup() throws Exception {
		// The audio content is passed through unchanged: here a leading length and a URL,
		// separated by a comma.
		JSONObject one = new JSONObject(SendAction.sendAudio(1001, "3,http://h/files/a.amr"));
		assertEquals("send|1001|false|audio|3,http://h/files/a.amr", one.getString("action") + "|" + one.getLong("to") + "|"
				+ one.has("group_id") + "|" + one.getString("content_type") + "|" + one.getString("content"));
		JSONObject group = new JSONObject(SendAction.sendPictureToGroup(501, "http://h/files/p.jpg"));
		assertEquals("501|false|picture", group.getLong("group_id") + "|" + group.has("to") + "|" + group.getString("content_type"));
		// LoginAction goes through MessageOut.json and must come out with action login, the given
		// token and from set to android.
		JSONObject login = new JSONObject(MessageOut.json(new LoginAction("t0k")));
		assertEquals("login|t0k|android", login.getString("action") + "|" + login.getString("token") + "|" + login.getString("from"));
	}

	@Test
	public void incomingMessagesAreParsedByType() throws Exception {
		// MessageIn reads only the type field, so a heartbeat needs no other keys.
		assertEquals("hb", MessageIn.fromJson("{\"type\":\"hb\"}").getType());
		NewMessage single = NewMessage.fromJson(
				"{\"type\":\"message\",\"from\":{\"id\":1001,\"name\":\"王丽\"},\"content\":\"hi\",\"content_type\":\"txt\",\"timestamp\":5}");
		// The JSON has no group_id, and the parser reports -1 for it (the last field of the
		// expected string), which marks a single-chat message.
		assertEquals("1001|王丽|hi|txt|5|-1", single.getFrom().getId() + "|" + single.getFrom().getName() + "|" + single.getContent()
				+ "|" + single.getContentType() + "|" + single.getTimestamp() + "|" + single.getGroupId());
		// With group_id present the same parser returns it, so a group message differs from a
		// single one by a group id other than -1.
		assertEquals(501, NewMessage.fromJson("{\"type\":\"message\",\"group_id\":501}").getGroupId());
		FriendList friends = FriendList.fromJson("{\"type\":\"friend\",\"friends\":[{\"id\":1,\"name\":\"a\",\"group_id\":0}],"
				+ "\"class_friends\":[{\"id\":2,\"name\":\"b\",\"group_id\":501,\"group_name\":\"一班\"},{\"id\":3}]}");
		assertEquals(1, friends.getFriends().size());
		// The second class_friends entry has only an id and is still kept, so the size is 2; the
		// first entry supplies the group_name.
		assertEquals("2|一班|2", friends.getClassFriends().get(0).getId() + "|" + friends.getClassFriends().get(0).getGroupName() + "|"
				+ friends.getClassFriends().size());
		AuthError error = AuthError.fromJson("{\"type\":\"error\",\"errorCode\":403,\"erroMessage\":\"invalid token\"}");
		// The error parser reads the keys as the server spells them, erroMessage included.
		assertEquals("403|invalid token", error.getErrorCode() + "|" + error.getErroMessage());
		NoticeMessage notice = NoticeMessage.fromJson("{\"type\":\"top_detail\",\"title\":\"t\",\"content\":\"c\",\"rosourcetime\":\"20261215083000\"}");
		// The notice parser reformats the 14-digit rosourcetime into the dashed date and coloned
		// time form.
		assertEquals("t|c|2026-12-15 08:30:00", notice.getTitle() + "|" + notice.getMsg_content() + "|" + notice.getTime());
	}

	/**
	 * Posts the form fields to checkuserpwd on the test server and returns the reply's result
	 * code; deviceno and devicetype are fixed values.
	 */
	private static int checkuserpwd(String account, String userpwd) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:8801/ClientAPI/checkuserpwd").openConnection();
		c.setDoOutput(true);
		// Opening the output stream with doOutput set turns the request into a POST that carries
		// this form body.
		c.getOutputStream().write(("account=" + account + "&userpwd=" + userpwd + "&deviceno=x&devicetype=0").getBytes("UTF-8"));
		// Reading the input stream completes the request; the test expects result 0 for an
		// accepted password and 2 for a refused one.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("result");
	}

	/** userpwd = md5(md5(Des3.encode(account)) + md5(lower(account))); any other is refused. */
	@Test
	public void sdkLoginNeedsTheAccountsOwnPassword() throws Exception {
		String account = "1034_1001";
		// The expected hash is MD5 of (MD5 of Des3.encode(account) followed by MD5 of the
		// account). The account has no letters, so MD5(account) equals the lowercased part of the
		// rule.
		String right = Utilities.MD5(Utilities.MD5(Des3.encode(account)) + Utilities.MD5(account));
		assertEquals(0, checkuserpwd(account, right));
		// The same construction with a fixed password in place of the Des3 part is refused with 2,
		// so only the account's own Des3 form is accepted.
		assertEquals(2, checkuserpwd(account, Utilities.MD5(Utilities.MD5("123456") + Utilities.MD5(account))));
	}
}
