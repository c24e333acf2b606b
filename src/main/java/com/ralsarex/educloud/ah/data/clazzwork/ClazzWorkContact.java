/*
 * Maps one clazzwork_contact row to a member object with public fields. fromCursorHelper reads the
 * columns by name. A selection flag, kept only in memory, lets a list mark members.
 */
package com.ralsarex.educloud.ah.data.clazzwork;

import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.utils.CursorHelper;

/**
 * A member of a class or group (row of SchoolDB's clazzwork_contact).
 */
public class ClazzWorkContact extends BaseData {

	private static final long serialVersionUID = -1867245036527781204L;

	// server user id, also the chat id
	public long id;
	public long remoteId;
	public String name;
	// 1 parent, 2 teacher
	public int type;
	/**
	 * Not read by fromCursorHelper, so it stays 0 on mapped rows.
	 */
	public int role;
	public String dn;
	public String short_dn;
	public long classid;
	public String avatar_url;
	public int is_public;
	public int invite;
	public String schoolName;
	public String className;
	/**
	 * Not a column; it is false for every row read until setSelected changes it.
	 */
	private boolean isSelected;

	/**
	 * Maps the current row of clazzwork_contact. On an empty cursor the reads throw, which the
	 * SchoolDB lookups turn into null.
	 */
	public static ClazzWorkContact fromCursorHelper(CursorHelper helper) {
		ClazzWorkContact contact = new ClazzWorkContact();
		contact.id = helper.getLong("id");
		contact.remoteId = helper.getLong("remote_id");
		contact.name = helper.getString("name");
		contact.type = helper.getInt("type");
		contact.dn = helper.getString("dn");
		contact.short_dn = helper.getString("short_dn");
		contact.classid = helper.getLong("classid");
		contact.avatar_url = helper.getString("avatar_url");
		contact.is_public = helper.getInt("is_public");
		contact.invite = helper.getInt("invite");
		contact.schoolName = helper.getString("school_name");
		contact.className = helper.getString("class_name");
		return contact;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the same name as getName.
	 */
	public String getname() {
		return name;
	}

	public String getShort_dn() {
		return short_dn;
	}

	public String getAvatar_url() {
		return avatar_url;
	}
}
