/*
 * Drives the contacts screens through Robolectric to check group chats. Ticking two parents in the
 * create-group picker must start a temp group chat. On the temp group's member screen, the test
 * renames the group and opens a member's one-to-one chat. A class group's member list must split
 * teachers from parents. Each test logs in with Contacts.open, then reads results back both from
 * the views and from the server through Contacts.server, so the screen and the stored group must
 * agree. Screens.idle lets queued work and replies finish before views are read.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.ChatGroupMemActivity;
import com.ralsarex.educloud.ah.activity.ContactCreateGroupActivity;
import com.ralsarex.educloud.ah.activity.ContactsGroupMembersActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Temp group chats (create, members, rename) and a class group's member list. Groups are 1002's with parents 2002, 2003. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsGroupTest {

	@Test
	public void createTempGroupThenItsChatOpens() throws Exception {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		main.findViewById(R.id.rlyGroup).performClick();
		// The tap on the group row only fires an intent; Contacts.started yields it and
		// Screens.open builds that activity so the test can drive the picker.
		Activity picker = Screens.open(Contacts.started(ContactCreateGroupActivity.class));
		Screens.idle(1000);
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.contacts_list);
		// An idle follows each tick so that the finish button's count has caught up before it is
		// read.
		Contacts.row(list, "刘芳").findViewById(R.id.invite_ck).performClick();
		Screens.idle(300);
		Contacts.row(list, "张梅").findViewById(R.id.invite_ck).performClick();
		Screens.idle(300);
		Button finish = (Button) picker.findViewById(R.id.set);
		// Two ticked parents give a count of 2 on the finish button.
		assertEquals("完成(2)", finish.getText().toString());
		finish.performClick();

		Bundle chat = Contacts.started(ChatActivity.class).getBundleExtra("data");
		String chatId = chat.getString("chatid");
		// The chat id carries the prefix 1034. getTempGroupDetail is queried with this prefixed
		// form, as the next test does with "1034" plus a raw groupid.
		assertTrue(chatId, chatId.startsWith("1034"));
		// A chattype of 1 opens the chat as a group, against 0 for the one-to-one chat in the next
		// test.
		assertEquals(1, chat.getInt("chattype"));
		assertEquals(5, chat.getInt("type"));
		assertTrue(chat.getBoolean("newtmpgp"));
		assertEquals("你邀请 刘芳、张梅 加入了群聊。", chat.getString("info"));
		assertTrue(picker.isFinishing());

		JSONObject group = Contacts.server("commandtype", "getTempGroupDetail", "groupid", chatId);
		assertEquals(1, group.getInt("result"));
		// There are three members: the creating account plus the two ticked parents.
		assertEquals(3, group.getJSONArray("data").length());
		assertEquals(group.getString("groupname"), chat.getString("name"));
		// The local thread table must hold exactly one row for this account and chat id.
		Cursor thread = picker.getContentResolver().query(Ws.ThreadTable.CONTENT_URI, null,
				"account_name=? and buddy_id=?", new String[] { "13800000002", chatId }, null);
		assertEquals(1, thread.getCount());
		thread.close();
	}

	@Test
	public void tempGroupMembersAndRenaming() throws Exception {
		Contacts.open("13800000002", "654321", true);
		// The group is created straight on the server with an empty name and one member. The
		// reply's groupid and groupname are what the member screen is then given.
		JSONObject created = Contacts.server("commandtype", "tempGroupCreate", "groupname", "",
				"memberlist", "[{\"userid\":\"2003\",\"username\":\"刘芳\"}]");
		long groupId = created.getLong("groupid");
		// as the group chat's member button opens it
		Activity members = Screens.open(new Intent(Intent.ACTION_VIEW).setClassName(
				"com.ralsarex.educloud.ah.parent", ContactsGroupMembersActivity.class.getName())
				.putExtra("groupid", groupId).putExtra("clazzname", created.getString("groupname")).putExtra("from", 5));
		Screens.idle(1500);
		GridView grid = (GridView) members.findViewById(R.id.grid_view);
		// The grid has two cells: the creating account first and the one member second.
		assertEquals(2, grid.getCount());
		assertEquals("刘芳", ((TextView) grid.getChildAt(1).findViewById(R.id.member_name)).getText().toString());

		members.findViewById(R.id.rlyGpName).performClick();
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_input);
		// The padding spaces check that the name is trimmed before it is shown in the title, shown
		// on the screen and stored on the server, as the three assertions below expect.
		name.setText("  家委会  ");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Screens.idle(1500);
		assertEquals("家委会的成员", ((TextView) members.findViewById(R.id.title_info)).getText().toString());
		assertEquals("家委会", ((TextView) members.findViewById(R.id.tvGpName)).getText().toString());
		assertEquals("家委会", Contacts.server("commandtype", "getTempGroupDetail", "groupid", "1034" + groupId)
				.getString("groupname"));

		// Tapping the member's cell opens a one-to-one chat (chattype 0) with user 2003.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Bundle chat = Contacts.started(ChatActivity.class).getBundleExtra("data");
		assertEquals("2003", chat.getString("chatid"));
		assertEquals(0, chat.getInt("chattype"));
	}

	@Test
	public void classGroupMembersByTeachersAndParents() {
		Contacts.open("13800000001", "123456", true);
		Activity members = Screens.open(new Intent(Intent.ACTION_VIEW).setClassName(
				"com.ralsarex.educloud.ah.parent", ChatGroupMemActivity.class.getName())
				.putExtra("groupid", 501L).putExtra("clazzname", "一年级-1班"));
		Screens.idle(1000);
		ExpandableListView list = (ExpandableListView) members.findViewById(R.id.contacts_list);
		// Group 0 holds the class's two teachers and group 1 its two parents.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		assertNotNull(Contacts.row(list, "赵强"));
		View li = Contacts.row(list, "李建国");
		// Rows in this list have their tick box hidden; a tap opens a chat with user 2001 instead.
		assertEquals(View.GONE, li.findViewById(R.id.invite_ck).getVisibility());
		li.performClick();
		assertEquals("2001", Contacts.started(ChatActivity.class).getBundleExtra("data").getString("chatid"));
	}
}
