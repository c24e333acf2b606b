/*
 * Holds a user's short number parsed from a reply, along with the id, avatar and name that the
 * caller supplies.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONObject;

/**
 * 用户的短号等信息（getShortno 的应答）
 */
public class InfoAboutUser {
	private long userId;
	private String shortNum;
	private String avatarUrl;
	private String userName;

	/** JSON key: shortno */
	public static InfoAboutUser parseJson(JSONObject json) {
		// Only shortno comes from the reply; userId stays 0 and the other fields stay null until
		// their setters run.
		InfoAboutUser user = new InfoAboutUser();
		user.shortNum = json.optString("shortno");
		return user;
	}

	public String getShortNum() {
		return shortNum;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
