/*
 * Turns a friend list or a classroom member list into ORMLite rows. Both public parsers go through
 * parse, and they differ only in the classId put on each row. Every row gets the default account's
 * login name.
 */
package com.ralsarex.educloud.ah.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A friend or classroom member (ORMLite table Contact), kept per loginName.
 */
@DatabaseTable(tableName = "Contact")
public class Contact {

	@DatabaseField(generatedId = true, columnName = "_id")
	private int rowId;

	// server user id
	@DatabaseField
	private long id;

	@DatabaseField
	private String name;

	// 1 teacher, else parent; MainActivity then stores its bucket here
	@DatabaseField
	private int usertype;

	@DatabaseField
	private String avatar;

	// classroom id, 0 for friends
	@DatabaseField
	private long classId;

	@DatabaseField
	private String loginName;

	public Contact() {
	}

	/** Reads the friend list [{id, name, usertype, avatar}]. */
	public static List<Contact> parseFromJson(JSONArray array) {
		return parse(array, 0);
	}

	/** Reads a classroom's members [{id, name, usertype, avatar}]. */
	public static List<Contact> parseFromJsonByClassMember(JSONArray array, long classId) {
		return parse(array, classId);
	}

	private static List<Contact> parse(JSONArray array, long classId) {
		List<Contact> list = new ArrayList<Contact>();
		// A null array yields an empty list, not null, and entries that are not objects are
		// skipped.
		if (array == null) {
			return list;
		}
		// Uses the same lookup as ClassRoom, so rows carry a null login name when there is no
		// default account.
		String loginName = ClassRoom.defaultLoginName();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			Contact contact = new Contact();
			contact.id = item.optLong("id");
			contact.name = item.optString("name");
			contact.usertype = item.optInt("usertype");
			contact.avatar = item.optString("avatar");
			contact.classId = classId;
			contact.loginName = loginName;
			list.add(contact);
		}
		return list;
	}

	public int getUsertype() {
		return usertype;
	}

	/**
	 * Overwrites the parsed value in place; the server's original value is not kept anywhere.
	 */
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
}
