package com.ralsarex.educloud.ah.data;

import org.json.JSONObject;

/**
 * 用户的短号等信息（getShortno 的应答）
 */
public class InfoAboutUser {
	private long userId;
	private String shortNum;
	private String avatalUrl;
	private String userName;

	/** JSON key: shortno */
	public static InfoAboutUser parseJson(JSONObject json) {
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

	public void setAvatalUrl(String avatalUrl) {
		this.avatalUrl = avatalUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
