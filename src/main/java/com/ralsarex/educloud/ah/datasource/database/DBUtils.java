/*
 * Inserts a row, or replaces the row that clashes on a unique or primary key. Any exception is
 * logged, and NO_ID (-1) is returned instead of a row id.
 */
package com.ralsarex.educloud.ah.datasource.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralsarex.lib.util.LogUtils;

public class DBUtils {

	public static final long NO_ID = -1;

	public static long replaceValues(SQLiteDatabase db, String table, ContentValues values) {
		try {
			return db.replaceOrThrow(table, null, values);
		} catch (Exception e) {
			LogUtils.e("DBUtils,insert " + values + " into table " + table + " faile", e);
			return NO_ID;
		}
	}
}
