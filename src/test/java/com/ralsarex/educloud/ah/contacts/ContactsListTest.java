/*
 * Checks MainActivity's contacts tab for a teacher of two classes. The tab bar shows the by-class
 * tab. The all-contacts list groups teachers and parents and heads each run of parents with its
 * pinyin letter. The by-class grid switches the list beneath it to the tapped class. Tapping a
 * contact starts ChatActivity with the contact's id and a chattype of 0. Leaving the tab through
 * the menu and coming back must rebuild the list.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The contacts tab: its three tabs, all contacts by letter, contacts by class. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsListTest {

	@Test
	public void teacherOfTwoClassesSeesThreeTabs() {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		assertEquals("通讯录", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
		// textView3 is the by-class tab. It shows for this two-class teacher and stays hidden for
		// the one-class teacher in ContactsRulesTest.
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView3).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.clazz_pager).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tvNoRight).getVisibility());
	}

	@Test
	public void allContactsByLetterAndTapOpensChat() {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts_list);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Group titles keep a tab character between their two characters, so the match must
		// include it.
		assertEquals("教\t师", list.getExpandableListAdapter().getGroup(0));
		assertEquals("家\t长", list.getExpandableListAdapter().getGroup(1));
		// parents: 李建国, 刘芳 under L, 张梅 under Z; the letter shows on each section's first row
		View li = Contacts.row(list, "李建国"), liu = Contacts.row(list, "刘芳"), zhang = Contacts.row(list, "张梅");
		assertNotNull(Contacts.row(list, "王丽"));
		// Two parents share L and the test does not fix their order, so the upper one by getTop
		// counts as first. The first row shows the letter header and the second hides it.
		View firstL = li.getTop() < liu.getTop() ? li : liu, secondL = firstL == li ? liu : li;
		assertEquals(View.VISIBLE, firstL.findViewById(R.id.group_layout).getVisibility());
		assertEquals("L", ((TextView) firstL.findViewById(R.id.group_title)).getText().toString());
		assertEquals(View.GONE, secondL.findViewById(R.id.group_layout).getVisibility());
		assertEquals("Z", ((TextView) zhang.findViewById(R.id.group_title)).getText().toString());

		zhang.performClick();
		Intent chat = Contacts.started(ChatActivity.class);
		Bundle data = chat.getBundleExtra("data");
		// The chat extras for a contact are its id as chatid, chattype 0, type 1 and its name.
		assertEquals("2002", data.getString("chatid"));
		assertEquals(0, data.getInt("chattype"));
		assertEquals(1, data.getInt("type"));
		assertEquals("张梅", data.getString("name"));
	}

	@Test
	public void byClassTheGridThenThatClassesPeople() {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		main.findViewById(R.id.textView3).performClick();
		Screens.idle(1000);
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		assertEquals(2, grid.getCount());
		// Each grid cell shows the school and the class on two lines.
		assertEquals("实验小学\n一年级1班", text(grid.getChildAt(0)));
		assertEquals("实验小学\n三年级2班", text(grid.getChildAt(1)));
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts_list1);
		// Before any tap the list shows the first class. Tapping the second class replaces the
		// list, so a parent of the first class only drops out.
		assertNotNull(Contacts.row(list, "李建国"));

		grid.getChildAt(1).performClick();
		Screens.idle(1000);
		assertNotNull(Contacts.row(list, "刘芳"));
		assertNotNull(Contacts.row(list, "张梅"));
		assertNotNull(Contacts.row(list, "赵强"));
		assertNull(Contacts.row(list, "李建国"));
	}

	@Test
	public void contactsOpenedAgainFromTheMenuShowTheListAgain() {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		main.findViewById(R.id.menu_study).performClick();
		Screens.idle(500);
		main.findViewById(R.id.menu_contacts).performClick();
		// The longer idle lets the fragment reload its contacts after it is shown again.
		Screens.idle(1500);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts_list);
		assertNotNull(list);
		assertNotNull(Contacts.row(list, "刘芳"));
	}

	/**
	 * Reads the label of one class cell in the grid.
	 */
	private static String text(View item) {
		return ((TextView) item.findViewById(R.id.clazz_name_item)).getText().toString();
	}
}
