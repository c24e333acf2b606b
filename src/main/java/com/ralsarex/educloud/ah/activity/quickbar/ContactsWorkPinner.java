/*
 * Holds one contact group: its name and its ClazzWorkContact entries. The list starts empty rather
 * than null. setContactList stores the given list itself, so later changes to that list show
 * through getContactList.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录的一个分组（教师或家长）：组名和组内联系人
 */
public class ContactsWorkPinner {
	private String groupName;
	private List<ClazzWorkContact> contactList = new ArrayList<ClazzWorkContact>();

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<ClazzWorkContact> getContactList() {
		return contactList;
	}

	public void setContactList(List<ClazzWorkContact> contactList) {
		this.contactList = contactList;
	}
}
