/*
 * Pins the rules under the contacts screens: GB2Alpha's initial letter for a name, how a contact's
 * invite state shows in the contacts adapter and in the invite picker's adapter, and which tabs or
 * notice each kind of account sees. The invite check builds both adapters over the same hand-made
 * groups and letter map, so the two lists cannot drift apart unnoticed. The last two tests go
 * through a real login or guest entry instead.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.quickbar.ContactInviteAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsWorkPinner;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfContactsAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the contacts screens rest on: name letters, the invite state, which accounts see which tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsRulesTest {

	@Test
	public void namesGoUnderThePinyinInitialOfTheirFirstCharacter() {
		GB2Alpha alpha = new GB2Alpha();
		// Chinese names take the pinyin initial of their first character, and Latin letters come
		// back upper-cased. A leading digit or an empty name falls under #.
		assertEquals("W", alpha.String2Alpha("王丽"));
		assertEquals("Z", alpha.String2Alpha("张梅"));
		assertEquals("L", alpha.String2Alpha("刘芳"));
		assertEquals("A", alpha.String2Alpha("阿明"));
		assertEquals("T", alpha.String2Alpha("tom"));
		assertEquals("#", alpha.String2Alpha("1班"));
		assertEquals("#", alpha.String2Alpha(""));
	}

	/** login_type 2: not invited yet; 1: invited; 0: uses the client. Both lists read it alike. */
	@Test
	public void inviteStateReadsTheSameInTheContactListAndThePicker() {
		// The static teacher flag is set before the adapters are built, so rows come out as a
		// teacher sees them.
		NetVclass.IS_TEACHER = true;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Invite states 2, 1 and 0 in that order, so child i of the parents group has state 2, 1,
		// 0 for i = 0, 1, 2.
		List<ClazzWorkContact> parents = Arrays.asList(parent(1, "阿一", 2), parent(2, "阿二", 1), parent(3, "阿三", 0));
		List<ContactsWorkPinner> groups = new ArrayList<ContactsWorkPinner>();
		// An empty teacher group keeps the parents at group position 1, as in the real list.
		groups.add(group("教\t师", new ArrayList<ClazzWorkContact>()));
		groups.add(group("家\t长", parents));
		Map<String, List<ClazzWorkContact>> map = new HashMap<String, List<ClazzWorkContact>>();
		map.put("A", parents);
		QuickAlphabeticBar bar = new QuickAlphabeticBar(activity);

		// Both adapters get the same groups, letter map, the single letter A and the list [0].
		CopyOfContactsAdapter list = new CopyOfContactsAdapter(activity, groups, map, Arrays.asList("A"),
				Arrays.asList(0), bar);
		ContactInviteAdapter picker = new ContactInviteAdapter(activity, groups, map, Arrays.asList("A"),
				Arrays.asList(0), bar);
		// The expected contact-list icon for each state. State 2 shows the normal invite drawable
		// and state 1 the checked one. State 0, already on the client, hides the icon, which is
		// marked by 0 in this array.
		int[] icons = { R.drawable.invite_normal, R.drawable.invite_checked, 0 };
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) list.getChildView(1, i, false, null, null).findViewById(R.id.ic_invite);
			assertEquals(icons[i] == 0 ? View.GONE : View.VISIBLE, icon.getVisibility());
			if (icons[i] != 0) {
				assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
			View row = picker.getChildView(1, i, false, null, null);
			// In the picker, only the uninvited parent gets a tick box and only the invited one
			// gets the invited label; a client user gets neither.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.invite_ck).getVisibility());
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.invite_tv).getVisibility());
		}
	}

	@Test
	public void teacherOfOneClassHasNoClassTab() {
		// For a teacher of one class, the by-class tab is hidden while textView2 stays shown.
		MainActivity main = Contacts.open("13800000001", "123456", true);
		assertEquals(View.GONE, main.findViewById(R.id.textView3).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView2).getVisibility());
	}

	@Test
	public void guestSeesTheNoticeInsteadOfContacts() {
		// The guest path starts the app from its login screen, with the chat service double
		// installed first.
		ChatServiceDouble.install();
		Activity login = Screens.startApp(a -> { });
		login.findViewById(R.id.rd_parent).performClick();
		login.findViewById(R.id.text_youke).performClick();
		// Waits up to 15000 ms for the guest entry to start MainActivity.
		MainActivity main = (MainActivity) Screens.open(Screens.nextStarted(15000));
		Screens.idle(500);
		// The contacts fragment is put in place directly. For a guest it must show the notice and
		// hide the list layout.
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, com.ralsarex.educloud.ah.fragment.CopyOfContactsFragment.newInstance())
				.commit();
		Screens.idle(500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.isyouke_showtext).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.linear_layout_1).getVisibility());
	}

	/**
	 * Builds a parent contact with matching id and remoteId, a number of 1390000000 followed by
	 * the id, and the given invite state.
	 */
	private static ClazzWorkContact parent(long id, String name, int invite) {
		ClazzWorkContact c = new ClazzWorkContact();
		c.id = id;
		c.remoteId = id;
		c.name = name;
		c.type = 1;
		c.dn = "1390000000" + id;
		c.short_dn = "";
		c.invite = invite;
		return c;
	}

	/**
	 * Builds one expandable group from a title and its contacts.
	 */
	private static ContactsWorkPinner group(String name, List<ClazzWorkContact> contacts) {
		ContactsWorkPinner g = new ContactsWorkPinner();
		g.setGroupName(name);
		g.setContactList(contacts);
		return g;
	}
}
