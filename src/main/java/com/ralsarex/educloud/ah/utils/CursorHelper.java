/*
 * Reads columns of the cursor's current row by name. The caller moves the cursor, and a missing
 * column makes getColumnIndexOrThrow throw IllegalArgumentException.
 */
package com.ralsarex.educloud.ah.utils;

import android.database.Cursor;

/**
 * 按列名读取游标当前行
 */
public class CursorHelper {

	private final Cursor mCursor;

	public CursorHelper(Cursor cursor) {
		mCursor = cursor;
	}

	public String getString(String column) {
		return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
	}

	public int getInt(String column) {
		return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
	}

	public long getLong(String column) {
		return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
	}
}
