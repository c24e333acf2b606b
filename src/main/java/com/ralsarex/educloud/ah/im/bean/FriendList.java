/*
 * Parses a "friend" message into two contact lists by running each JSON array through read. Both
 * lists start empty, so a missing array leaves an empty list, never null.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * type "friend"：friends（好友）和 class_friends（班级里的人）
 */
public class FriendList extends MessageIn {
	private List<Contact> friends = new ArrayList<Contact>();
	private List<Contact> classFriends = new ArrayList<Contact>();

	public List<Contact> getFriends() {
		return friends;
	}

	public List<Contact> getClassFriends() {
		return classFriends;
	}

	public static FriendList fromJson(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		FriendList list = new FriendList();
		list.setType(json.optString("type"));
		read(json.optJSONArray("friends"), list.friends);
		read(json.optJSONArray("class_friends"), list.classFriends);
		return list;
	}

	/**
	 * Skips entries that are not JSON objects, so an array of a bare string followed by an object
	 * with id 5 adds one contact with id 5.
	 */
	private static void read(JSONArray array, List<Contact> into) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				into.add(Contact.fromJson(item));
			}
		}
	}
}
