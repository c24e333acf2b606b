/*
 * Caches the study tab's app list as ORMLite rows keyed by server app id. parseFromJson builds the
 * beans from a reply. The installed flag is never in the reply and is set afterwards through
 * setInstalled.
 */
package com.ralsarex.educloud.ah.data.http;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app of the study tab's app list, cached with its installed flag (ORMLite table AppBean).
 */
@DatabaseTable(tableName = "AppBean")
public class AppBean {

	// server app id
	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private String appName;

	@DatabaseField
	private String appIcon;

	@DatabaseField
	private String appUrl;

	@DatabaseField
	private int appType;

	// package name checked by Utils.checkApkExist
	@DatabaseField
	private String appLauncherPath;

	/**
	 * Missing values read back as 0, and parseFromJson leaves it at 0. A freshly parsed bean
	 * therefore reads as not installed until setInstalled runs.
	 */
	@DatabaseField(defaultValue = "0")
	private int installed;

	public AppBean() {
	}

	/**
	 * Reads [{id, appName, appIcon, appUrl, appType, appLauncherPath}]. A null array gives an
	 * empty list.
	 */
	public static List<AppBean> parseFromJson(JSONArray array) {
		List<AppBean> list = new ArrayList<AppBean>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not objects are skipped, and missing keys give "" or 0.
			if (item == null) {
				continue;
			}
			AppBean app = new AppBean();
			// id is the primary key, so an entry without an id gets 0, and entries that share an
			// id map to one stored row.
			app.id = item.optInt("id");
			app.appName = item.optString("appName");
			app.appIcon = item.optString("appIcon");
			app.appUrl = item.optString("appUrl");
			app.appType = item.optInt("appType");
			app.appLauncherPath = item.optString("appLauncherPath");
			list.add(app);
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public int getAppType() {
		return appType;
	}

	public String getAppLauncherPath() {
		return appLauncherPath;
	}

	public int getInstalled() {
		return installed;
	}

	public void setInstalled(int installed) {
		this.installed = installed;
	}
}
