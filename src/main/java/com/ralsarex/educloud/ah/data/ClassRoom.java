/*
 * Turns a classroom list from a reply into ORMLite rows. Each row carries the default account's
 * login name and the type the caller passes.
 */
package com.ralsarex.educloud.ah.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralsarex.educloud.ah.app.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A classroom the account has joined (ORMLite table ClassRoom), kept per loginName.
 */
@DatabaseTable(tableName = "ClassRoom")
public class ClassRoom {

	@DatabaseField(generatedId = true, columnName = "_id")
	private int rowId;

	// server classroom id
	@DatabaseField
	private long id;

	@DatabaseField
	private String name;

	// 1 from the reply's "data", 2 from "data2"
	@DatabaseField
	private int type;

	@DatabaseField
	private String loginName;

	public ClassRoom() {
	}

	/**
	 * Reads [{id, name}]; loginName is the default account's. A null array gives an empty list.
	 */
	public static List<ClassRoom> parseFromJson(JSONArray array, int type) {
		List<ClassRoom> list = new ArrayList<ClassRoom>();
		if (array == null) {
			return list;
		}
		// Read once per call, so every room in one list carries the same login name. It is null
		// when there is no application or default account.
		String loginName = defaultLoginName();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not objects are skipped, so the result may be shorter than the
			// array.
			if (item == null) {
				continue;
			}
			ClassRoom room = new ClassRoom();
			room.id = item.optLong("id");
			room.name = item.optString("name");
			room.type = type;
			room.loginName = loginName;
			list.add(room);
		}
		return list;
	}

	/**
	 * Package-visible and also used by Contact.parse; each step checks for null instead of
	 * throwing.
	 */
	static String defaultLoginName() {
		BaseApplication app = BaseApplication.getInstance();
		AccountData account = app == null ? null : app.getDefaultAccount();
		return account == null ? null : account.getLoginname();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
