/*
 * Builds a contact from one JSON object whose keys match the columns of Ws's contacts table; a
 * missing key gives 0 for the numbers and an empty string for the text fields, and nothing throws.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONObject;

/**
 * 好友列表里的一个联系人，键与 Ws.ContactTable 的列相同
 */
public class Contact {
	private long id;
	private String name;
	private int type;
	private int status;
	private long groupId;
	private String groupName;
	private String avatarUrl;

	/**
	 * Called by FriendList.read for each object in its two arrays.
	 */
	public static Contact fromJson(JSONObject json) {
		Contact c = new Contact();
		c.id = json.optLong("id");
		c.name = json.optString("name");
		c.type = json.optInt("type");
		c.status = json.optInt("status");
		c.groupId = json.optLong("group_id");
		c.groupName = json.optString("group_name");
		c.avatarUrl = json.optString("avatar_url");
		return c;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}
