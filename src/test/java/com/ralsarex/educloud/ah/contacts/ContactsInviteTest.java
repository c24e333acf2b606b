/*
 * Checks the three ways a teacher invites parents who are not yet on the client: the invite icon
 * on a contact's row, the batch invite covering everyone not yet invited, and the picker with tick
 * boxes. Each test reads the outcome back through Contacts.loginType. It must go from 2 (not
 * invited) to 1 (invited), so the server's record, not only the screen, shows the invite landed.
 */
package com.ralsarex.educloud.ah.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.ralsarex.educloud.ah.activity.ContactInviteActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inviting parents who do not use the client yet: one from its row, all at once, and through the picker.
 * Each test invites someone no other test invites as that teacher (the server keeps who invited whom).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsInviteTest {

	@Test
	public void teacherInvitesOneParentFromItsRow() throws Exception {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		ImageView invite = (ImageView) Contacts.row((ExpandableListView) main.findViewById(R.id.contacts_list), "刘芳")
				.findViewById(R.id.ic_invite);
		assertEquals(View.VISIBLE, invite.getVisibility());
		// The icon starts on the not-invited drawable. Confirming the dialog swaps it to the
		// checked one at once, before the server reply that the idle below waits for.
		assertEquals(R.drawable.invite_normal, shadowOf(invite.getDrawable()).getCreatedFromResId());
		invite.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(R.drawable.invite_checked, shadowOf(invite.getDrawable()).getCreatedFromResId());
		Screens.idle(1000);
		assertEquals(1, Contacts.loginType(2003));
	}

	@Test
	public void batchInviteInvitesEveryoneNotYetInvitedThenNoOneIsLeft() throws Exception {
		MainActivity main = Contacts.open("13800000001", "123456", true);
		// User 2001 starts uninvited for this teacher, so the first batch has someone to invite.
		assertEquals(2, Contacts.loginType(2001));
		main.findViewById(R.id.tvBatchInvite).performClick();
		Screens.idle(1500);
		assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Contacts.loginType(2001));

		// A second batch finds no one left in state 2 and shows a different toast.
		main.findViewById(R.id.tvBatchInvite).performClick();
		Screens.idle(1000);
		assertEquals("无可邀请对象", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickerInvitesTheTickedParents() throws Exception {
		MainActivity main = Contacts.open("13800000002", "654321", true);
		main.findViewById(R.id.rlyInvite).performClick();
		Activity picker = Screens.open(Contacts.started(ContactInviteActivity.class));
		Screens.idle(1000);
		Button finish = (Button) picker.findViewById(R.id.set);
		// Pressing finish with nothing ticked shows a toast asking for a choice.
		finish.performClick();
		assertEquals("请选择要邀请的人员", ShadowToast.getTextOfLatestToast());

		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.contacts_list);
		View tick = Contacts.row(list, "李建国").findViewById(R.id.invite_ck);
		assertEquals(View.VISIBLE, tick.getVisibility());
		tick.performClick();
		Screens.idle(300);
		assertEquals("完成(1)", finish.getText().toString());
		finish.performClick();
		Screens.idle(1500);
		assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Contacts.loginType(2001));
		// reloaded from the local tables: now shown as invited
		View row = Contacts.row(list, "李建国");
		assertEquals(View.VISIBLE, row.findViewById(R.id.invite_tv).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.invite_ck).getVisibility());
		assertNotNull(Contacts.row(list, "张梅"));
	}
}
