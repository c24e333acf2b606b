/*
 * Writes to and reads back the app's local caches through the DataSource that BaseApplication
 * holds, with no screen involved. The first test round-trips accounts, classes taught, a parent's
 * classes and SMS notice marks. The second test checks that contact syncs stay separate per
 * account even when two accounts write the same class group id.
 */
package com.ralsarex.educloud.ah.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.ParentClass;
import com.ralsarex.educloud.ah.data.TeacherClass;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The local caches as the app writes and reads them: SchoolDB through DataSource. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	/** A fresh install has the account, SMS notice and class tables that DataSource writes to. */
	@Test
	public void accountNoticeAndClassTablesKeepWhatIsWritten() {
		DataSource ds = BaseApplication.getInstance().getDataSource();
		ContentValues cv = new ContentValues();
		cv.put("account_name", "13800000001");
		cv.put("flag_is_default", 1);
		// addAccount returns a positive value on insert, and setDefaultAccount reports one row
		// changed.
		assertTrue(ds.addAccount(cv) > 0);
		assertEquals(1, ds.setDefaultAccount("13800000001", true));

		TeacherClass taught = new TeacherClass();
		taught.setId(501);
		taught.setName("一年级-1班");
		assertTrue(ds.insertTeacherClass("13800000001", Arrays.asList(taught)));
		// The class is read back through getDb rather than DataSource, so the check is on what the
		// table holds.
		assertEquals("一年级-1班", ds.getDb().getTeacherClass("13800000001")[0].getName());
		ParentClass child = new ParentClass();
		child.setChildId(3001);
		child.setChildName("李小明");
		child.setClassId(501);
		child.setClassName("一年级-1班");
		assertTrue(ds.insertParentClass("13900000001", Arrays.asList(child)));
		assertEquals("李小明", ds.getDb().getParentClass("13900000001")[0].getChildName());

		// Once an SMS notice id is inserted, it must be reported as present.
		assertTrue(ds.getDb().insertSMSNotice("7001"));
		assertTrue(ds.getDb().hasSMSNotice("7001"));
	}

	/**
	 * A teacher and a parent of one class share its group id: the parent's syncs (one a start) leave the
	 * teacher's cached class and members, and renaming a contact that isn't cached changes nothing.
	 */
	@Test
	public void syncingOneAccountKeepsAnotherAccountsContacts() {
		DataSource ds = BaseApplication.getInstance().getDataSource();
		// Both accounts write group 501. The parent account writes it twice, as a repeated sync
		// would.
		ds.insertContact("13800000001", Arrays.asList(clazz(2001, "李建国")));
		ds.insertContact("13900000001", Arrays.asList(clazz(1001, "王丽")));
		ds.insertContact("13900000001", Arrays.asList(clazz(1001, "王丽")));

		// After the parent's syncs, the teacher still has one class and that class's one member.
		assertEquals(1, ds.getContactClass("13800000001").size());
		assertEquals("李建国", ds.getContactsByGroup("13800000001", 501).get(0).getName());
		// Contact 1002 is not among the teacher's cached contacts, so the rename reports false.
		assertFalse(ds.updateContactNameById("13800000001", 1002, "赵强", ""));
	}

	/** 一年级-1班 (501) with one member. */
	private static ClazzWorkContactGroup clazz(long id, String member) {
		// Every group built here is group and class 501; the groups differ only in their one
		// member.
		ClazzWorkContactGroup group = new ClazzWorkContactGroup();
		group.group_id = 501;
		group.classid = 501;
		group.group_name = "一年级-1班";
		group.school_name = "实验小学";
		ClazzWorkContact contact = new ClazzWorkContact();
		contact.id = contact.remoteId = id;
		contact.name = member;
		contact.dn = contact.short_dn = contact.avatar_url = "";
		contact.classid = 501;
		group.group_members.add(contact);
		return group;
	}
}
