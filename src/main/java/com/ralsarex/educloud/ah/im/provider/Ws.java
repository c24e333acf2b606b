/*
 * Stores chat data in one SQLite database behind a content provider with four tables. A table URI
 * addresses all rows of that table, and a URI ending in a number addresses the row with that _id.
 * Every call maps the URI to a match code, and code / 2 picks the table. Inserting a message also
 * creates or updates its conversation row in the same transaction: the message's text and times
 * are carried into that row, and unread inbound messages are counted. Changes are announced
 * through the content resolver so that cursors from query refresh.
 */
package com.ralsarex.educloud.ah.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Chat store: conversations (threads), messages, IM contacts and call records.
 */
public class Ws extends ContentProvider {

	public static final String AUTHORITY = "com.ralsarex.educloud.ah.parent.ws";

	/** One row per account_name + buddy_id + chat_type, kept up to date by message inserts. */
	public static final class ThreadTable {
		public static final String TABLE_NAME = "threads";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	public static final class MessageTable {
		public static final String TABLE_NAME = "messages";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	public static final class ContactTable {
		public static final String TABLE_NAME = "contacts";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	public static final class RecordsTable {
		public static final String TABLE_NAME = "records";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	/**
	 * Order matters: the match codes and THREADS / MESSAGES are derived from each table's index in
	 * this array.
	 */
	private static final String[] TABLES = { ThreadTable.TABLE_NAME, MessageTable.TABLE_NAME,
			ContactTable.TABLE_NAME, RecordsTable.TABLE_NAME };

	// match codes: 2 * table index for a table, + 1 for one row
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Example: messages is at index 1, so the messages URI matches 2 and messages/15 matches
		// 3; the # segment accepts digits only.
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
			MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
	}

	/**
	 * Table codes for threads and messages, the only tables whose inserts get special handling.
	 */
	private static final int THREADS = 0;
	private static final int MESSAGES = 2;

	// message columns copied into a thread, as {message key, thread column}
	private static final String[][] THREAD_FIELDS = { { "body", "msg_body" },
			{ "type", "msg_type" }, { "is_inbound", "msg_is_inbound" },
			{ "sent_time", "msg_sent_time" }, { "received_time", "msg_receive_time" },
			{ "sender_id", "user_id" } };

	/**
	 * Thread columns a caller may set directly when inserting into threads or messages;
	 * unread_count is listed here, but upsertThread always replaces it.
	 */
	private static final String[] THREAD_COLUMNS = { "account_name", "buddy_id", "chat_type",
			"thread_type", "org_name", "msg_body", "msg_type", "msg_is_inbound", "msg_sent_time",
			"msg_receive_time", "user_id", "unread_count" };

	private DatabaseHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising the version number here triggers onUpgrade on devices that already have the
			// database.
			super(context, "ws.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// upsertThread looks rows up by the UNIQUE key on account_name, buddy_id and
			// chat_type, so there is at most one thread per conversation.
			db.execSQL("CREATE TABLE threads(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "account_name TEXT,buddy_id TEXT,chat_type INTEGER,thread_type INTEGER,"
					+ "org_name TEXT,msg_body TEXT,msg_type INTEGER,msg_is_inbound INTEGER,"
					+ "msg_sent_time INTEGER,msg_receive_time INTEGER,user_id INTEGER,"
					+ "unread_count INTEGER DEFAULT 0,"
					+ "UNIQUE(account_name,buddy_id,chat_type));");
			db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "account_name TEXT,buddy_id TEXT,sender_id INTEGER,body TEXT,type INTEGER,"
					+ "is_inbound INTEGER,sent_time INTEGER,received_time INTEGER,"
					+ "chat_type INTEGER,thread_type INTEGER,outbound_status INTEGER);");
			db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "id INTEGER,name TEXT,type INTEGER,status INTEGER,group_id INTEGER,"
					+ "group_name TEXT,avatar_url TEXT,account_name TEXT,contact_type INTEGER);");
			db.execSQL("CREATE TABLE records(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "account_name TEXT,records_id INTEGER,reciver TEXT,records_time INTEGER,"
					+ "reciver_avatal TEXT,short_dn TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all four tables with their data and then recreates them
			// empty.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		// Unknown URIs throw IllegalArgumentException, so every public entry point rejects them
		// the same way.
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return code;
	}

	/** Adds "_id=<id>" for a row uri. */
	private static String where(int code, Uri uri, String selection) {
		// Even codes are table URIs and keep the caller's selection unchanged.
		if (code % 2 == 0) {
			return selection;
		}
		String byId = "_id=" + ContentUris.parseId(uri);
		// The parentheses keep an OR in the caller's selection inside the id filter: messages/7
		// with "a=1 OR b=2" becomes "_id=7 AND (a=1 OR b=2)".
		return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		int code = match(uri);
		// Example: code 3 gives "vnd.android.cursor.item/vnd.ws.messages".
		return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ "vnd.ws." + TABLES[code / 2];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int code = match(uri);
		Cursor c = mHelper.getReadableDatabase().query(TABLES[code / 2], projection,
				where(code, uri, selection), selectionArgs, null, null, sortOrder);
		// Registers the cursor for change notices on the queried URI, so the notifyChange calls in
		// insert, update and delete let it refresh.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		// One transaction covers the message row and its thread update, so they commit together,
		// and an exception from either rolls both back.
		db.beginTransaction();
		try {
			id = insert(db, code, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notifies after the transaction ends, even when the insert failed and null is returned.
		notifyInsert(code);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int code = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			// All rows go into one transaction; a row that db.insert rejects with -1 is just not
			// counted, while an exception rolls back the whole batch.
			for (ContentValues cv : values) {
				if (insert(db, code, cv) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyInsert(code);
		return count;
	}

	private void notifyInsert(int code) {
		// Always uses the table URI, even for a row URI, so observers of the whole table hear of
		// the new row.
		notifyChange(Uri.parse("content://" + AUTHORITY + "/" + TABLES[code / 2]));
		if (code == MESSAGES) {
			// A message insert also changes its thread, so thread observers are told as well.
			notifyChange(ThreadTable.CONTENT_URI);
		}
	}

	/** A message also updates (or creates) its thread; a thread insert may use message keys. */
	private long insert(SQLiteDatabase db, int code, ContentValues values) {
		// Only the table codes take the special paths; any other code, row URIs included, inserts
		// straight into the table at code / 2.
		if (code == THREADS) {
			return upsertThread(db, values);
		}
		if (code == MESSAGES) {
			// Copied so that adding a default sent_time does not change the caller's
			// ContentValues.
			values = new ContentValues(values);
			long now = System.currentTimeMillis();
			// A sent_time given by the caller is kept; otherwise the current time in milliseconds
			// is used.
			if (!values.containsKey("sent_time")) {
				values.put("sent_time", now);
			}
			long id = db.insert(MessageTable.TABLE_NAME, null, values);
			// The thread is touched only after the message row exists; the message id is returned,
			// not the thread id.
			if (id >= 0) {
				upsertThread(db, values);
			}
			return id;
		}
		return db.insert(TABLES[code / 2], null, values);
	}

	private long upsertThread(SQLiteDatabase db, ContentValues values) {
		ContentValues thread = new ContentValues();
		// Thread columns are copied first, then message keys are mapped onto thread columns, so
		// when both body and msg_body are given, body wins.
		for (String column : THREAD_COLUMNS) {
			if (values.containsKey(column)) {
				thread.put(column, values.getAsString(column));
			}
		}
		for (String[] field : THREAD_FIELDS) {
			if (values.containsKey(field[0])) {
				thread.put(field[1], values.getAsString(field[0]));
			}
		}
		// Values were copied as text, so msg_is_inbound is parsed back here; only 1 counts, and a
		// missing or other value adds 0.
		Integer inbound = thread.getAsInteger("msg_is_inbound");
		int unread = inbound != null && inbound == 1 ? 1 : 0;
		// Any unread_count from the caller is dropped; the count is always computed below.
		thread.remove("unread_count");
		// the key columns can't be bound as null
		for (String key : new String[] { "account_name", "buddy_id", "chat_type" }) {
			if (thread.getAsString(key) == null) {
				thread.put(key, "chat_type".equals(key) ? "0" : "");
			}
		}

		// Looks the thread up by the same three values that are written into the row, blank
		// defaults included.
		String sel = "account_name=? AND buddy_id=? AND chat_type=?";
		String[] args = { thread.getAsString("account_name"), thread.getAsString("buddy_id"),
				thread.getAsString("chat_type") };
		Cursor c = db.query(ThreadTable.TABLE_NAME, new String[] { "_id", "unread_count" },
				sel, args, null, null, null);
		try {
			if (c.moveToFirst()) {
				long id = c.getLong(0);
				// For an existing thread, unread_count 3 plus an inbound message becomes 4, while
				// an outbound message updates the text and times but leaves 3.
				thread.put("unread_count", c.getInt(1) + unread);
				db.update(ThreadTable.TABLE_NAME, thread, "_id=" + id, null);
				return id;
			}
		} finally {
			c.close();
		}
		// A new thread starts at 1 for an inbound message and at 0 otherwise; the returned id is
		// -1 if the insert fails.
		thread.put("unread_count", unread);
		return db.insert(ThreadTable.TABLE_NAME, null, thread);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mHelper.getWritableDatabase().update(TABLES[code / 2], values,
				where(code, uri, selection), selectionArgs);
		// Observers are notified on the URI passed in, and only when a row changed; unlike insert,
		// a message update does not notify threads.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mHelper.getWritableDatabase().delete(TABLES[code / 2],
				where(code, uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
