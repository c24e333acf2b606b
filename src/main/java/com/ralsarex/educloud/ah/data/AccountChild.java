/*
 * Persists the children of a parent account through ORMLite. parseFromJson fills only the server
 * id and the name; the caller sets the parent's userid and the default flag before saving.
 */
package com.ralsarex.educloud.ah.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A parent's child (student), one row per account and child (ORMLite table AccountChild).
 */
@DatabaseTable(tableName = "AccountChild")
public class AccountChild implements Serializable {

	private static final long serialVersionUID = 2915038412347362011L;

	/**
	 * The key is generated, so the same student under two parents makes two rows.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	private int rowId;

	// server student id
	@DatabaseField
	private long id;

	@DatabaseField
	private String name;

	// AccountData.userId of the parent
	@DatabaseField
	private long userid;

	/**
	 * Rows stored without a value read back as 0.
	 */
	@DatabaseField(defaultValue = "0")
	private int defaultChild;

	public AccountChild() {
	}

	/** Reads {id, name}. */
	public static AccountChild parseFromJson(JSONObject json) {
		AccountChild child = new AccountChild();
		child.id = json.optLong("id");
		child.name = json.optString("name");
		return child;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public void setDefaultChild(int defaultChild) {
		this.defaultChild = defaultChild;
	}
}
