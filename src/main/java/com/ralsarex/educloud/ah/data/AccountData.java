/*
 * Holds a logged-in account as an ORMLite row, keyed by the server user id, together with its
 * children. parseFromJson builds it from the login reply. The login name, password, youkeType, the
 * default and last-login flags, nametype and the login date are not in that reply and are set
 * through setters before saving. The children live only in memory in studentData and are stored
 * separately as AccountChild rows.
 */
package com.ralsarex.educloud.ah.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A logged-in account, one row per server user id (ORMLite table AccountData).
 */
@DatabaseTable(tableName = "AccountData")
public class AccountData {

	// the server's user id, so a second login of the same user replaces its row
	@DatabaseField(id = true)
	private long userId;

	@DatabaseField
	private String loginname;

	@DatabaseField
	private String loginpwd;

	@DatabaseField
	private int userType;

	@DatabaseField(defaultValue = "0")
	private int youkeType;

	@DatabaseField(defaultValue = "0")
	private int defaultUser;

	@DatabaseField(defaultValue = "0")
	private int lastLoginUser;

	@DatabaseField
	private long loginDate;

	@DatabaseField
	private String nametype;

	@DatabaseField
	private String token;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String avatar;

	@DatabaseField
	private int origin;

	// not stored here: the children go to the AccountChild table
	private List<AccountChild> studentData = new ArrayList<AccountChild>();

	public AccountData() {
	}

	/**
	 * Reads the login reply's data: token, userId, userType, userName, avatar, origin,
	 * studentData[{id, name}]. Null in, null out.
	 */
	public static AccountData parseFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		AccountData data = new AccountData();
		// The opt getters give "" and 0 for missing keys, so a reply without userId yields key 0.
		data.token = json.optString("token");
		data.userId = json.optLong("userId");
		data.userType = json.optInt("userType");
		data.userName = json.optString("userName");
		data.avatar = json.optString("avatar");
		data.origin = json.optInt("origin");
		JSONArray array = json.optJSONArray("studentData");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// Entries that are not objects are skipped instead of failing the parse.
				if (item != null) {
					data.studentData.add(AccountChild.parseFromJson(item));
				}
			}
		}
		return data;
	}

	public long getUserId() {
		return userId;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getLoginpwd() {
		return loginpwd;
	}

	public void setLoginpwd(String loginpwd) {
		this.loginpwd = loginpwd;
	}

	public int getUserType() {
		return userType;
	}

	public int getYoukeType() {
		return youkeType;
	}

	public void setYoukeType(int youkeType) {
		this.youkeType = youkeType;
	}

	public void setDefaultUser(int defaultUser) {
		this.defaultUser = defaultUser;
	}

	public void setLastLoginUser(int lastLoginUser) {
		this.lastLoginUser = lastLoginUser;
	}

	public void setLoginDate(long loginDate) {
		this.loginDate = loginDate;
	}

	public void setNametype(String nametype) {
		this.nametype = nametype;
	}

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getOrigin() {
		return origin;
	}

	public List<AccountChild> getStudentData() {
		return studentData;
	}

	@Override
	public String toString() {
		// Prints only these fields; loginpwd, token, nametype and avatar never appear.
		return "userId=" + userId + " ,loginname=" + loginname + " ,userType=" + userType
				+ " ,youkeType=" + youkeType + " ,defaultUser=" + defaultUser
				+ " ,lastLoginUser=" + lastLoginUser + " ,loginDate=" + loginDate
				+ " ,userName=" + userName;
	}
}
