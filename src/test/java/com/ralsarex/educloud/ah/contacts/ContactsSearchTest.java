/*
 * Opens the contact search from the contacts header as a one-class teacher. Typing must filter the
 * list by a number prefix or by name, and a hit must open a one-to-one chat. A query with no match
 * must swap the results for the empty note.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.ContactsSearchActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Searching the contacts by name or number, from the contacts list's header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsSearchTest {

	@Test
	public void searchFiltersByNameOrNumberAndOpensChat() {
		Contacts.open("13800000001", "123456", true).findViewById(R.id.rlySearch).performClick();
		Activity search = Screens.open(Contacts.started(ContactsSearchActivity.class));
		Screens.idle(1000);
		ListView list = (ListView) search.findViewById(R.id.contacts_list);
		// With an empty query, all four contacts are listed.
		assertEquals(4, list.getAdapter().getCount());

		((EditText) search.findViewById(R.id.name_ed)).setText("1390000000");
		Screens.idle(1000);
		// A number prefix shared by two contacts keeps just those two.
		assertEquals(2, list.getAdapter().getCount());
		((EditText) search.findViewById(R.id.name_ed)).setText("李");
		Screens.idle(1000);
		assertEquals(1, list.getAdapter().getCount());
		Contacts.row(list, "李建国").performClick();
		assertEquals("2001", Contacts.started(ChatActivity.class).getBundleExtra("data").getString("chatid"));

		// no one matches: the empty note, not the earlier results
		((EditText) search.findViewById(R.id.name_ed)).setText("无此人");
		Screens.idle(1000);
		// The result container is hidden, so rows from the previous query cannot stay on screen.
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty_layout).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.contacts_content_container).getVisibility());
	}
}
