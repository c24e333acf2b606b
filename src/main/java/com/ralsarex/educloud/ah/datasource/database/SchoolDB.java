/*
 * Keeps a local SQLite cache for the app's signed-in accounts: account rows, SMS notice ids,
 * parent and teacher class lists, serialized discussions, school news, and class-work contact
 * groups with their members. Almost every table carries account_name, and most reads and writes
 * filter on it, so several accounts can share one database file. Most writes go through the
 * update/insert/delete wrappers, which run each change in its own transaction on the shared
 * writable database and report failure as 0 or false instead of throwing. Bulk loaders first
 * delete an account's old rows and then insert the new list through a compiled statement. Readers
 * walk a cursor row by row into data objects built by their fromCursor helpers. Contacts point at
 * their group by the group's server id, and a trigger deletes them when that group row is deleted.
 */
package com.ralsarex.educloud.ah.datasource.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.data.ParentClass;
import com.ralsarex.educloud.ah.data.TeacherClass;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.utils.CursorHelper;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.lib.util.SerializableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the database through SQLiteOpenHelper, which creates the schema on first use and rebuilds
 * it on a version change. The named table and column strings are repeated across the methods
 * below, so a rename has to be made everywhere they appear.
 */
public class SchoolDB extends SQLiteOpenHelper implements DataSchema
{
	public SchoolDB(Context context)
	{
		// Changing DATABASE_VERSION triggers onUpgrade, which wipes all tables.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql;

		//class_id是针对该用户的班级id
		sql = "create TABLE discuss(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "account_name TEXT,class_id INTEGER,"
				+ "discuss BLOB,forwarded_discuss BLOB" + ");";
		// A discussion and its forwarded discussion are stored as serialized blobs, so SQL can
		// only filter this table by account_name and class_id.
		db.execSQL(sql);

		sql = "create table schoolnews(_id INTEGER PRIMARY KEY AUTOINCREMENT," +

				"account_name TEXT," +
				"school_news BLOB" +
				");";
		db.execSQL(sql);



		// "id" holds the server's group id, not the local _id. "type" has TEXT affinity, so an
		// integer bound into it is stored as text; that is why readers compare it with quoted
		// values such as '1'.
		sql = "create table clazzwork_contact_group(" +
				"_id integer primary key autoincrement," +
				"account_name TEXT NOT NULL," +
				"id INTEGER," +
				"name TEXT," +
				"school_name TEXT," +
				"type TEXT," +
				"desc TEXT," +
				"role INTEGER," +
				"classid INTEGER," +
				"tab INTEGER," +
				"member_count INTEGER" +
				");";
		db.execSQL(sql);

		// group_id stores the owning group's server id, which is the value the delete trigger and
		// getContactsByGroup match on. Unlike in the group table, "type" here is INTEGER.
		sql = "CREATE TABLE clazzwork_contact(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"account_name TEXT," +
				"group_id INTEGER," +
				"id INTEGER," +
				"remote_id INTEGER," +
				"name TEXT," +
				"school_name TEXT," +
				"type INTEGER," +
				"dn TEXT," +
				"classid INTEGER ," +
				"class_name text ," +
				"is_public INTEGER ," +
				"short_dn TEXT ," +
				"invite INTEGER ," +
				"avatar_url TEXT);";

		db.execSQL(sql);

		// Deleting a group row removes the same account's contacts whose group_id equals the
		// group's server id column "id", not its _id.
		sql = "create trigger clgroup_delete after delete on clazzwork_contact_group " +
				"begin" +
				"  delete from clazzwork_contact where group_id=old.id and account_name=old.account_name; " +
				"end;";
		db.execSQL(sql);

		// The account, SMS notice, parent class and teacher class tables come from the schema
		// constant holders, so their columns are defined there and not in this class.
		db.execSQL(AccountTable.CREATE_ACCOUNT_TABLE_SQL);
		db.execSQL(AccountTable.CREATE_TRIGGER_ACCOUNT_INSERT);
		db.execSQL(SMSNoticeTable.CREATE_TABLE_SQL);
		db.execSQL(ParentClassTable.CREATE_PARENT_CLASS_TABLE_SQL);
		db.execSQL(TeacherClassTable.CREATE_TEACHER_CLASS_TABLE_SQL);


	}

	/**
	 * Every version change drops every table, including account, and recreates them empty. All
	 * cached data and stored accounts are lost, and the client has to sync again. Downgrades do
	 * not come here: SQLiteOpenHelper's default onDowngrade is used.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		deleteAllTable(db);
		onCreate(db);
	}

	/**
	 * Drops use IF EXISTS, so this works on a partly built schema. A table added in onCreate has
	 * to be added here too, or an upgrade fails when onCreate tries to create a table that still
	 * exists.
	 */
	private void deleteAllTableExceptAccount(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS discuss");

		db.execSQL("DROP TABLE IF EXISTS schoolnews");


		db.execSQL("DROP TABLE IF EXISTS clazzwork_contact_group");

		db.execSQL("DROP TABLE IF EXISTS clazzwork_contact");

		db.execSQL("DROP TABLE IF EXISTS smsnotice");

		db.execSQL("DROP TABLE IF EXISTS parent_class");

		db.execSQL("DROP TABLE IF EXISTS teacher_class");
	}

	/**
	 * Drops the account table, then the rest. This gives the complete wipe that onUpgrade needs
	 * before calling onCreate.
	 */
	private void deleteAllTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS account");

		deleteAllTableExceptAccount(db);
	}

	/**
	 * These three forward to the writable database, which SQLiteOpenHelper opens once and then
	 * caches. Android transactions nest. An inner endTransaction without setTransactionSuccessful
	 * marks the outer transaction as failed, so the wrappers below can be called inside an outer
	 * transaction.
	 */
	public void beginTransaction()
	{
		getWritableDatabase().beginTransaction();
	}

	public void endTransaction()
	{
		getWritableDatabase().endTransaction();
	}

	public void setTransactionSuccessful()
	{
		getWritableDatabase().setTransactionSuccessful();
	}

	/**
	 * Returns the number of rows changed. Any exception is printed and turns into 0, which a
	 * caller cannot tell apart from "no row matched". setTransactionSuccessful is reached only
	 * after the update succeeds, so the endTransaction in finally either commits or rolls back.
	 */
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs)
	{
		try
		{
			beginTransaction();
			int rows = getWritableDatabase().update(table, values, whereClause,
					whereArgs);
			setTransactionSuccessful();
			return rows;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			endTransaction();
		}
		return 0;
	}

	/**
	 * Returns the new rowid. SQLiteDatabase.insert itself reports its own failures as -1. An
	 * exception that escapes it is caught here and returns 0, so callers should treat anything
	 * below 1 as failure.
	 */
	public long insert(String table, ContentValues values)
	{
		try
		{
			beginTransaction();
			long id = getWritableDatabase().insert(table, null, values);
			setTransactionSuccessful();
			return id;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			endTransaction();
		}
		return 0L;
	}
	
	/**
	 * Reads go to the readable database, and the caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor query(String table, String[] columns, String where,
						String[] params, String groupBy, String having, String orderBy,String limit)
	{
		return getReadableDatabase().query(table, columns, where, params,
				groupBy, having, orderBy,limit);
	}
	
	/**
	 * distinct is a boxed Boolean, so passing null throws a NullPointerException when it is
	 * unboxed.
	 */
	protected Cursor query(Boolean distinct, String table, String[] columns, String where,
						   String[] params, String groupBy, String having, String orderBy,String limit)
	{
		return getReadableDatabase().query(distinct, table, columns, where, params,
				groupBy, having, orderBy,limit);
	}
	
	/**
	 * Deletes in a transaction and returns the number of rows removed, or 0 on an exception. A
	 * null whereClause removes every row of the table.
	 */
	public int delete(String table, String whereClause, String[] whereArgs)
	{
		try
		{
			beginTransaction();
			int rows = getWritableDatabase().delete(table, whereClause,
					whereArgs);
			setTransactionSuccessful();
			return rows;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			endTransaction();
		}
		return 0;
	}

	public long replaceAccount(ContentValues cv)
	{
		long rs = DBUtils.replaceValues(getWritableDatabase(), "account", cv);
		return rs;
	}
	
	public long replaceSMSNotice(ContentValues cv)
	{
		long rs = DBUtils.replaceValues(getWritableDatabase(), "smsnotice", cv);
		return rs;
	}
	
	/**
	 * Inserts one row whose smsid is the given value. A null smsID makes bindString throw; that is
	 * caught, and the method returns false with nothing inserted.
	 */
	public boolean insertSMSNotice(String smsID)
	{
		try
		{
			beginTransaction();
			String sql = "insert into smsnotice(smsid" + ") values (?" + ")";
			SQLiteStatement insert = getWritableDatabase().compileStatement(sql);
			int index = 1;
			insert.bindString(index++, smsID);
			insert.execute();
			insert.close();
			setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
		finally
		{
			endTransaction();
		}
		
		return false;
	}
	
	/**
	 * Returns true when at least one smsnotice row has this smsid. Query failures inside the try
	 * are swallowed and give false.
	 */
	public Boolean hasSMSNotice(String smsId){
		Boolean hasNotice = false;
		Cursor cur = getReadableDatabase().query("smsnotice", null, "smsid=?", new String[]{smsId}, null, null, null);
		try{
			if(cur.getCount() > 0){
				hasNotice = true;
			}
			cur.close();
		}catch (Exception e) {		}
		return hasNotice;
	}

	/**
	 * Changes only the named account's flag, leaving other rows' flags as they are.
	 * clearDefaultAccount is the call that resets every row at once.
	 */
	public int setDefaultAccount(String account, boolean isDefault)
	{
		int flagIsDefault = isDefault ? AccountTable.FLAG_IS_DEFAULT_ACCOUNT : AccountTable.FLAG_NOT_DEFAULT_ACCOUNT;
		ContentValues cv = new ContentValues();
		cv.put("flag_is_default", flagIsDefault);
		int rs = update("account", cv, "account_name=?", new String[]
		{ account });
		return rs;
	}

	/**
	 * Passes a null where clause, so every account row gets the not-default flag.
	 */
	public int clearDefaultAccount()
	{
		ContentValues cv = new ContentValues();
		cv.put("flag_is_default", AccountTable.FLAG_NOT_DEFAULT_ACCOUNT);
		int rs = update("account", cv, null, null);
		return rs;
	}

	/**
	 * Goes straight to the database instead of the update wrapper. It runs without the wrapper's
	 * transaction, an exception reaches the caller, and the affected-row count is discarded.
	 */
	public void updateSheQuAccessToken(String account, String token)
	{
		ContentValues cv = new ContentValues();
		cv.put("sq_access_token", token);
		getWritableDatabase().update("account", cv, "account_name=?",
				new String[]
				{ account });
	}

	public int updateAccountSyncTeacherClassTime(String account, long time)
	{
		return updateAccountSyncTime(account, "last_sync_teacher_class_date", time);
	}

	public int updateAccountSyncHSContactTime(String account, long time)
	{
		return updateAccountSyncTime(account, "last_sync_home_sms_contact", time);
	}

	public int updateAccountSyncJSContactTime(String account, long time)
	{
		return updateAccountSyncTime(account, "last_sync_job_sms_contact", time);
	}

	/**
	 * syncWhat is used as the column name. The three public callers each pass one of the account
	 * table's last-sync columns and store the time there.
	 */
	private int updateAccountSyncTime(String account, String syncWhat, long time)
	{
		ContentValues cv = new ContentValues();
		cv.put(syncWhat, time);
		int rs = update("account", cv, "account_name=?", new String[]
				{ account });
		return rs;
	}

	public int deleteAccount(String account)
	{
		int rs = delete("account", "account_name=?", new String[]
		{ account });

		return rs;
	}

	/**
	 * Reads columns by position: 0 id, 1 name, 2 class_id, 3 class_name. These map to child id,
	 * child name, class id and class name. With no rows, moveToFirst fails, the loop does not run,
	 * and a zero-length array is returned.
	 */
	public ParentClass[] getParentClass(final String account)
	{
		Cursor cur = null;

		cur = getReadableDatabase().query("parent_class",
				new String[]
				{ "id", "name", "class_id", "class_name" }
				, "account_name = ?", new String[] { account }, null, null, null);
		int len = cur.getCount();
		cur.moveToFirst();
		ParentClass[] pcs = new ParentClass[len];
		for (int i = 0; i < len; i++)
		{
			pcs[i] = new ParentClass();
			pcs[i].setChildId(cur.getLong(0));
			pcs[i].setChildName(cur.getString(1));
			pcs[i].setClassId(cur.getLong(2));
			pcs[i].setClassName(cur.getString(3));
			cur.moveToNext();
		}
		cur.close();
		return pcs;
	}

	/**
	 * Same pattern as getParentClass: index 0 is class_id and index 1 is class_name, and no rows
	 * gives an empty array.
	 */
	public TeacherClass[] getTeacherClass(final String account)
	{
		Cursor cur = null;
		cur = getReadableDatabase().query("teacher_class",
				new String[]
				{ "class_id", "class_name" },
				"account_name = ?", new String[] { account }, null, null, null);
		int len = cur.getCount();
		cur.moveToFirst();
		TeacherClass[] classes = new TeacherClass[len];
		for (int i = 0; i < len; i++)
		{
			classes[i] = new TeacherClass();
			classes[i].setId(cur.getLong(0));
			classes[i].setName(cur.getString(1));
			cur.moveToNext();
		}
		cur.close();
		return classes;
	}

	public boolean insertParentClass(String account,
			List<ParentClass> clsses)
	{
		// The old rows are deleted before and outside the transaction. If a later insert fails,
		// this account is left with no parent_class rows instead of its previous list.
		getWritableDatabase().delete("parent_class", "account_name=?",
				new String[]
				{ account });
		try
		{
			beginTransaction();
			String sql = "insert into parent_class(account_name,id,name,class_id,class_name"
					+ ") values (?,?,?,?,?" + ")";
			SQLiteStatement insert = getWritableDatabase().compileStatement(sql);
			int size = clsses.size();
			// The compiled statement is reused for every row: each execute inserts one row with
			// the values bound just before it. A null name makes bindString throw
			// IllegalArgumentException. That is not an SQLException, so it leaves the method after
			// finally rolls back the inserts.
			for (int i = 0; i < size; i++)
			{
				ParentClass item = clsses.get(i);
				insert.bindString(1, account);
				insert.bindLong(2, item.getChildId());
				insert.bindString(3, item.getChildName());
				insert.bindLong(4, item.getClassId());
				insert.bindString(5, item.getClassName());
				insert.execute();
			}
			insert.close();
			setTransactionSuccessful();
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			endTransaction();
		}
	}

	public boolean insertTeacherClass(String account,
									  List<TeacherClass> clsses)
	{
		// Same replace-all flow as insertParentClass. The delete happens outside the transaction,
		// so a failed insert leaves the account with no teacher_class rows.
		getWritableDatabase().delete("teacher_class", "account_name=?",
				new String[]
				{ account });
		try
		{
			beginTransaction();
			String sql = "insert into teacher_class(account_name,class_id,class_name"
					+ ") values (?,?,?" + ")";
			SQLiteStatement insert = getWritableDatabase().compileStatement(sql);
			int size = clsses.size();
			for (int i = 0; i < size; i++)
			{
				int index = 1;
				TeacherClass item = clsses.get(i);
				insert.bindString(index++, account);
				insert.bindLong(index++, item.getId());
				insert.bindString(index++, item.getName());
				insert.execute();
			}
			insert.close();
			setTransactionSuccessful();
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			endTransaction();
		}
	}

	/**
	 * 插入评论信息，非加载更多时先清空该班级原来的信息。
	 * 
	 * @param account
	 * @param classId
	 *            针对该用户的班级id
	 * @param discussList
	 * @return
	 */
	public boolean insertDiscusses(String account, long classId,
			List<Discuss> discussList, boolean loadMore)
	{
		try
		{
			beginTransaction();
			
			// When loadMore is false, the class's old rows are removed inside the same transaction
			// as the inserts, so a failure keeps the previous list. When loadMore is true, the new
			// items are appended after the existing ones.
			if(!loadMore){
				getWritableDatabase().delete("discuss",
						"account_name=? AND class_id=?",
						new String[]
						{ account, String.valueOf(classId) });
			}
			String sql = "insert into discuss(account_name,class_id,discuss,forwarded_discuss) values (?,?,?,?"
					+ ")";
			SQLiteStatement insert = getWritableDatabase().compileStatement(sql);
			for (int i = 0; i < discussList.size(); i++)
			{
				Discuss item = discussList.get(i);
				int index = 1;
				insert.bindString(index++, account);
				insert.bindLong(index++, classId);
				// The item and its forwarded discussion are each serialized into a separate blob
				// column. getDiscusses hands the row to Discuss.fromCursor to rebuild it.
				insert.bindBlob(index++,
						SerializableUtils.toByteArray(item));
				insert.bindBlob(
						index++,
						SerializableUtils.toByteArray(item
								.getForwardedDiscuss()));
				insert.execute();
			}
			insert.close();
			setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			endTransaction();
		}
		return false;
	}


	/**
	 * Has no ORDER BY, so items come back in whatever order SQLite returns the rows. Rows for
	 * which Discuss.fromCursor returns null are skipped, so the list can be shorter than the row
	 * count.
	 */
	public List<Discuss> getDiscusses(String account, long classId)
	{
		Cursor cur = query("discuss", null, "account_name=? AND class_id=?", new String[]
		{ account, String.valueOf(classId) }, null, null, null, null);
		
		int len = cur.getCount();
		cur.moveToFirst();

		List<Discuss> discussList = new ArrayList<Discuss>(len);
		for (int i = 0; i < len; i++)
		{
			Discuss discuss = Discuss.fromCursor(cur);
			
			if(discuss != null)
				discussList.add(discuss);
		
			cur.moveToNext();
		}

		cur.close();
		
		return discussList;
	}

	/**
	 * synchronized on this helper, so it cannot overlap with the other synchronized contact
	 * methods. The readers of these tables are not synchronized.
	 */
	public synchronized boolean insertContacts(String account, List<ClazzWorkContactGroup> groupList)
	{


			String insertGroupSql = "insert into clazzwork_contact_group(" +
					"account_name,id,name,school_name,type,role,classid,tab,member_count" +
					") values (?,?,?,?,?,?,?,?,?)";





		String insertChildSql = "insert into clazzwork_contact(" +
					"account_name,group_id,class_name,school_name,id,remote_id,name,type,dn,classid," +
					"avatar_url,short_dn,is_public,invite" +
					") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";



		try
		{
			beginTransaction();
			// This account's groups, and through the delete trigger their contacts, are cleared
			// inside the transaction, so a failed insert below keeps them.
			getWritableDatabase().delete("clazzwork_contact_group", "account_name=?", new String[]{ account });
			SQLiteStatement insertGroup = getWritableDatabase().compileStatement(insertGroupSql);
			SQLiteStatement insertChild = getWritableDatabase().compileStatement(insertChildSql);

			int groupCount = groupList.size();
			for (int i = 0; i < groupCount; i++) {
				ClazzWorkContactGroup item = groupList.get(i);

				// The bind order must follow the column list in insertGroupSql. type is bound as a
				// number, and because the column has TEXT affinity, a type of 1 is stored as '1'.
				int index = 1;
				insertGroup.bindString(index++, account);
				insertGroup.bindLong(index++, item.group_id);
				insertGroup.bindString(index++, item.group_name);
				insertGroup.bindString(index++, item.school_name);
				insertGroup.bindLong(index++, item.type);
				insertGroup.bindLong(index++, item.role);
				insertGroup.bindLong(index++, item.classid);
				insertGroup.bindLong(index++, item.tab);
				insertGroup.bindLong(index++, item.group_members_count);

				insertGroup.execute();

				List<ClazzWorkContact> contacts = item.group_members;
				int memberCount = contacts.size();
				for (int j = 0; j < memberCount; j++) {
					ClazzWorkContact contact = contacts.get(j);

					int k = 1;
					insertChild.bindString(k++, account);
					// Each contact takes the group's server id as group_id and the group's name as
					// class_name. group_members must not be null, because its size is read for
					// every group.
					insertChild.bindLong(k++, item.group_id);
					insertChild.bindString(k++, item.group_name);
					insertChild.bindString(k++, item.school_name);
					insertChild.bindLong(k++, contact.id);
					insertChild.bindLong(k++, contact.remoteId);
					insertChild.bindString(k++, contact.name);
					insertChild.bindLong(k++, contact.type);
					insertChild.bindString(k++, contact.dn);
					insertChild.bindLong(k++, contact.classid);
					insertChild.bindString(k++, contact.avatar_url);
					insertChild.bindString(k++, contact.short_dn);
					insertChild.bindLong(k++, contact.is_public);
					insertChild.bindLong(k++, contact.invite);
					insertChild.execute();

				}
			}
			insertGroup.close();
			insertChild.close();


			setTransactionSuccessful();
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			endTransaction();
		}
		return false;
	}

	/**
	 * If a row with this account and server group id already exists, only its name is updated,
	 * through the update wrapper. Otherwise a full row is inserted with the same bindings as
	 * insertContacts. Returns true when a row was changed or inserted.
	 */
	public synchronized boolean insertOrUpdateContactsGroup(String account, ClazzWorkContactGroup item)
	{
		Cursor cursor = query("clazzwork_contact_group", null, "account_name=? and id =?",
				new String[]
						{ account, String.valueOf(item.group_id) }, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.close();
			ContentValues cv = new ContentValues();
			cv.put("name", item.group_name);
			int rs = update("clazzwork_contact_group", cv, "account_name=? and id=?",
					new String[]
							{ account, String.valueOf(item.group_id)});
			if(rs > 0){
				return true;
			}
			return false;
		}else{

			String insertGroupSql = "insert into clazzwork_contact_group(" +
					"account_name,id,name,school_name,type,role,classid,tab,member_count" +
					") values (?,?,?,?,?,?,?,?,?)";


			try
			{
				beginTransaction();

				SQLiteStatement insertGroup = getWritableDatabase().compileStatement(insertGroupSql);

					int index = 1;
					insertGroup.bindString(index++, account);
					insertGroup.bindLong(index++, item.group_id);
					insertGroup.bindString(index++, item.group_name);
					insertGroup.bindString(index++, item.school_name);
					insertGroup.bindLong(index++, item.type);
					insertGroup.bindLong(index++, item.role);
					insertGroup.bindLong(index++, item.classid);
					insertGroup.bindLong(index++, item.tab);
					insertGroup.bindLong(index++, item.group_members_count);

					insertGroup.execute();


				insertGroup.close();


				setTransactionSuccessful();
				return true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
			return false;
		}
	}

	/**
	 * Returns the number of rows updated, 0 when no group matches or on an exception.
	 */
	public synchronized int updateContactsGroupName(String account, long groupId, String gpName)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", gpName);
		int rs = update("clazzwork_contact_group", cv, "account_name=? and id =?",
				new String[]
						{ account, String.valueOf(groupId) });
		return rs;
	}
	
	/**
	 * Both branches need type '1' and the given classid. The flag selects tab 1 when true and tab
	 * 2 when false. tab and classid have INTEGER affinity, so the quoted '1' and the string
	 * classid are converted to numbers before they are compared.
	 */
	public List<ClazzWorkContactGroup> getContactGroups(String account,boolean isGetTeacherContacts, boolean onlyGroup, String classid){
		Cursor cur;
		if(isGetTeacherContacts) {
			cur = query("clazzwork_contact_group", null, "account_name=? and type = '1' and classid =? and tab = '1'",
					new String[]
							{account, classid}, null, null, null, null);
		}else{
			cur = query("clazzwork_contact_group", null, "account_name=? and type = '1' and classid =? and tab = '2'",
					new String[]
							{account, classid}, null, null, null, null);
		}
		
		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContactGroup> groups = new ArrayList<ClazzWorkContactGroup>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContactGroup mg = ClazzWorkContactGroup.fromCursorHelper(new CursorHelper(cur));

			// 加载群成员
			if (!onlyGroup){
				// Unless onlyGroup is set, each group runs one more query to load its members by
				// server group id, so N groups cost N+1 queries.
				mg.group_members = getContactsByGroup(account, mg.group_id);
			}

			groups.add(mg);
			cur.moveToNext();
		}

		cur.close();
		
		return groups;
	}

	/**
	 * Returns this account's groups with type '0' and a positive classid, without loading their
	 * members.
	 */
	public List<ClazzWorkContactGroup> getContactGroups(String account){
		Cursor cur = null;
		cur = query("clazzwork_contact_group", null, "account_name=? and type = '0' and classid> 0 ",
				new String[]
				{account}, null, null, null, null);
		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContactGroup> groups = new ArrayList<ClazzWorkContactGroup>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContactGroup mg = ClazzWorkContactGroup.fromCursorHelper(new CursorHelper(cur));
			groups.add(mg);
			cur.moveToNext();
		}

		cur.close();

		return groups;
	}
	
	/**
	 * Matches on the server group id only, with no account filter, so groups of every cached
	 * account that share this id are returned.
	 */
	public List<ClazzWorkContactGroup> getGradeClassNamesGroupList(String classid){
		Cursor cur;
		cur = query("clazzwork_contact_group", null, "id = ?", new String[]{classid}, null, null, null, null);

		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContactGroup> groups = new ArrayList<ClazzWorkContactGroup>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContactGroup mg = ClazzWorkContactGroup.fromCursorHelper(new CursorHelper(cur));
			groups.add(mg);
			cur.moveToNext();
		}

		cur.close();

		return groups;
	}

	/**
	 * 得到家长圈IM展示的班级家长列表
	 * @param account
	 * @param isGetTeacherContacts
	 * @return
	 */
	public List<ClazzWorkContact> getIMContactsForClass(String account, boolean isGetTeacherContacts, String classid)
	{
		Cursor cur;

		// true selects type 2 contacts and false selects type 1, both limited to the class. The id
		// != account test leaves out rows whose id equals the account name. Grouping by remote_id
		// keeps one row per remote contact even when that contact sits in several groups.
		if (isGetTeacherContacts) {
			cur = query(true, "clazzwork_contact", null, "account_name=? and type ='2' and id !=? and classid =?", new String[]
					{account, account, classid}, "remote_id", null, null, null);
		} else {
			cur = query(true, "clazzwork_contact", null, "account_name=? and id !=? and type ='1' and classid =?", new String[]
					{account, account, classid}, "remote_id", null, null, null);

		}
		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
			contacts.add(user);
			cur.moveToNext();
		}

		cur.close();
		
		return contacts;
	}
	/**
	 * 得到老师IM展示全校列表
	 * @param account
	 * @param isGetTeacherContacts
	 * @return
	 */
	public List<ClazzWorkContact> getIMContactsForTeacher(String account, boolean isGetTeacherContacts, long[] clazzs)
	{
		Cursor cur;
		
		// Has no GROUP BY. DISTINCT runs over all columns including _id, so a contact cached under
		// two groups comes back twice. The clazzs argument does not change the query.
		if (isGetTeacherContacts)
			cur = query(true, "clazzwork_contact", null, "account_name=? and type ='2' and id !=? and classid > 0", new String[]
					{account, account}, null, null, null, null);
		else
			cur = query(true, "clazzwork_contact", null, "account_name=? and id !=? and type ='1' and classid > 0", new String[]
					{account, account}, null, null, null, null);
		
		
		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
			contacts.add(user);
			cur.moveToNext();
		}

		cur.close();
		
		return contacts;
	}

	/**
	 * Returns the first row matching this account and contact id. With no match, the cursor sits
	 * before the first row, and the result depends on what fromCursorHelper does with such a
	 * cursor.
	 */
	public ClazzWorkContact getIMContactsById(String account, long usrID)
	{
		Cursor cur;

		cur = query(true, "clazzwork_contact", null, "account_name=? and id=?", new String[]
				{account, String.valueOf(usrID)}, null, null, null, null);
		cur.getCount();

		cur.moveToFirst();

		ClazzWorkContact contacts = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));

		cur.close();
		return contacts;
	}

	// 得到在通行证界面的联系人
	/**
	 * 得到在通行证界面的老师和家长列表
	 * @param account
	 * @return
	 */
	public List<ClazzWorkContact> getIMContactsForInvite(String account)
	{
		Cursor cur;
		// SQLite reads == as =, so this selects contacts with invite 2 in any class with a
		// positive classid, excluding the account's own id.
		cur = query(true, "clazzwork_contact", null, "account_name=? and invite =='2' and id !=? and classid > 0", new String[]
				{account, account}, null, null, null, null);


		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
			contacts.add(user);
			cur.moveToNext();
		}

		cur.close();
		
		return contacts;
	}

	/**
	 * 得到在通行证界面的老师或家长列表
	 * @param account
	 * @return
	 */
	public List<ClazzWorkContact> getIMContactsForInvite(String account, boolean isGetTeacherContacts)
	{
		Cursor cur;

		// Same type split as the other IM readers, restricted to contacts whose invite value is 0
		// or 1.
		if (isGetTeacherContacts) {
			cur = query(true, "clazzwork_contact", null, "account_name=? and type ='2' and (invite =='0' or invite =='1') and id !=? and classid > 0", new String[]
					{ account, account}, null, null, null, null);
		} else {
			cur = query(true, "clazzwork_contact", null, "account_name=? and id !=? and type ='1' and (invite =='0' or invite =='1') and classid > 0", new String[]
					{ account, account}, null, null, null, null);

		}

		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
			contacts.add(user);
			cur.moveToNext();
		}

		cur.close();

		return contacts;
	}
	
	public List<ClazzWorkContact> getIMContactsForParents(String account, boolean isGetTeacherContacts, String classId)
	{
		Cursor cur;

		// LIKE on the integer id compares its decimal text, so ids that start with the digit 1 are
		// left out; type 1000 rows are left out too. The isGetTeacherContacts flag is not used in
		// the query.
		cur = query(true, "clazzwork_contact", null, "account_name=? and id not like '1%' and id !=? and type !=1000 and classid =?", new String[]
				{account, account, classId}, "remote_id", null, null, null);

		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
			contacts.add(user);
			cur.moveToNext();
		}

		cur.close();

		return contacts;
	}

	/**
	 * 得到通行证界面的老师或家长
	 * @param account
	 * @param isGetTeacherContacts
	 * @param key
	 * @return
	 */

	public List<ClazzWorkContact> getIMContactsForInviteSearch(String account, boolean isGetTeacherContacts, String key){
		Cursor cur;
	
		if (isGetTeacherContacts) {
			// key is wrapped in % for a substring match. % or _ inside key act as wildcards, and
			// SQLite's LIKE ignores ASCII case. A null key is concatenated as the text "null".
			cur = query(true, "clazzwork_contact", null, "account_name=? and type ='2' and id !=? and classid > 0 and name like ?",
					new String[]{ account,account, "%" + key + "%"}, null, null, null, null);
		} else {
			cur = query(true, "clazzwork_contact", null, "account_name=? and id !=? and type ='1' and classid > 0 and name like ?",
					new String[]{ account,account, "%" + key + "%"}, null, null, null, null);

		}

		// Returns null if the cursor is null or reading it throws, and an empty list when nothing
		// matches. Callers have to handle both results.
		List<ClazzWorkContact> contacts = null;
		if (cur == null) {
			return null;
		}
		try {
			int len = cur.getCount();
			contacts = new ArrayList<ClazzWorkContact>(len);
			if (cur.moveToFirst()) {
				LogUtils.e("getIMContactsForInviteSearch, moveToFirst is true!!!");
				for (int i = 0; i < len; i++) {
					ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
					contacts.add(user);
					cur.moveToNext();
				}
			} else {
				LogUtils.e("getIMContactsForInviteSearch, moveToFirst is false!!!");
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (null != cur) {
				cur.close();
			}
			contacts = null;
		}
		
		return contacts;
	}
	
	/**
	 * Uses the same filters, null handling and log text as getIMContactsForInviteSearch, so the
	 * two return the same rows for the same arguments.
	 */
	public List<ClazzWorkContact> getIMContactsForSearch(String account, boolean isGetTeacherContacts, String key){
		Cursor cur;
		
		if (isGetTeacherContacts)
			cur = query(true, "clazzwork_contact", null, "account_name=? and type ='2' and id !=? and classid > 0 and name like ?",
					new String[]{ account,account, "%" + key + "%"}, null, null, null, null);
		else
			cur = query(true, "clazzwork_contact", null, "account_name=? and id !=? and type ='1' and classid > 0 and name like ?",
					new String[]{ account,account, "%" + key + "%"}, null, null, null, null);

		List<ClazzWorkContact> contacts = null;
		if (cur == null) {
			return null;
		}
		try {
			int len = cur.getCount();
			contacts = new ArrayList<ClazzWorkContact>(len);
			if (cur.moveToFirst()) {
				LogUtils.e("getIMContactsForInviteSearch, moveToFirst is true!!!");
				for (int i = 0; i < len; i++) {
					ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
					contacts.add(user);
					cur.moveToNext();
				}
			} else {
				LogUtils.e("getIMContactsForInviteSearch, moveToFirst is false!!!");
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (null != cur) {
				cur.close();
			}
			contacts = null;
		}
		
		return contacts;
	}

	/**
	 * Sets the invite value of one contact, chosen by account, type and id. Returns -1 without
	 * touching the database when the account is null or empty; otherwise it returns the wrapper's
	 * count.
	 */
	public synchronized int updateContactSelectSts(String account, long id, int type, int invitests){

		if (StringUtil.isNullOrEmpty(account)) {
			LogUtils.d("updateContactSelectSts, accountName is null or empty, can not updte invitests!! id=" + id);
			return -1;
		}
		ContentValues cv = new ContentValues();
		cv.put("invite", invitests);
		int rs = update("clazzwork_contact", cv, "account_name=? and type =? and id=?",
				new String[]{account, String.valueOf(type), String.valueOf(id)});
		return rs;
	}

	public List<ClazzWorkContact> getAllIMContacts(String account, String keyWord)
	{
		Cursor cur;

		// With an empty or null keyword, every contact of the account in a positive class is
		// returned. Otherwise the keyword is matched as a substring of either name or dn. Both
		// branches group by remote_id, so each remote contact appears once.
		if(TextUtils.isEmpty(keyWord)){
			cur = query(true, "clazzwork_contact", null, "account_name=?  and id !=? and classid > 0", new String[]
					{account,account}, "remote_id", null, null, null);
		}else {
			cur = query(true, "clazzwork_contact", null, "account_name=?  and (name like ? or dn like ?)  and id !=? and classid > 0", new String[]
					{account, "%" + keyWord + "%", "%" + keyWord + "%", account}, "remote_id", null, null, null);
		}
		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact user = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
			contacts.add(user);
			cur.moveToNext();
		}

		cur.close();
		return contacts;
	}

	/**
	 * groupId is the server group id that insertContacts stored in group_id, not a local _id.
	 */
	public List<ClazzWorkContact> getContactsByGroup(String account, long groupId)
	{
		Cursor cur = query("clazzwork_contact", null, "account_name=? and group_id=?", new String[]
		{ account,String.valueOf(groupId) }, null, null, null, null);
		int len = cur.getCount();
		cur.moveToFirst();

		List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
		for (int i = 0; i < len; i++)
		{
			ClazzWorkContact mc = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));

			contacts.add(mc);

			cur.moveToNext();
		}

		cur.close();
		return contacts;
	}

	public List<ClazzWorkContact> getContactsByGroupType(String account, long groupId, int type)
	{
		// Like getContactsByGroup, but also matches the contact type. Returns null only if the
		// query yields no cursor.
		Cursor cur = query("clazzwork_contact", null, "account_name=? and type =? and group_id=?", new String[]
				{ account, String.valueOf(type), String.valueOf(groupId) }, null, null, null, null);
		if (cur != null) {

			int len = cur.getCount();
			cur.moveToFirst();

			List<ClazzWorkContact> contacts = new ArrayList<ClazzWorkContact>(len);
			for (int i = 0; i < len; i++) {
				ClazzWorkContact mc = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));

				contacts.add(mc);

				cur.moveToNext();
			}

			cur.close();
			return contacts;
		}
		return null;
	}
	/**
	 * onlyGroup is a boxed Boolean. A null value throws when it is negated, the catch absorbs
	 * that, and the group is returned without members. Any failure before mg is set gives null.
	 */
	public synchronized ClazzWorkContactGroup getContactGroupById(String account, long id, Boolean onlyGroup)
	{
		Cursor cur = null;
		ClazzWorkContactGroup mg = null;
		try
		{

				cur = query("clazzwork_contact_group", null, "account_name=? and id=?",
						new String[]
								{ account, String.valueOf(id) }, null, null, null, null);
				cur.moveToFirst();


			mg = ClazzWorkContactGroup.fromCursorHelper(new CursorHelper(cur));
			if (!onlyGroup)
				mg.group_members = getContactsByGroup(account, mg.group_id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		return mg;
	}


	/**
	 * Returns the first contact with this id, or null if the query or fromCursorHelper throws.
	 * Closing the cursor in finally covers both paths.
	 */
	public synchronized ClazzWorkContact getContactById(String account, long id)
	{
		Cursor cur = null;
		ClazzWorkContact mc = null;
		try
		{
				cur = query("clazzwork_contact", null, "account_name=? and id=?",
						new String[]{account, String.valueOf(id) }, null, null, null, null);
			cur.moveToFirst();

			mc = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		return mc;
	}
	
	/**
	 * Several contacts can share a classid, and without ORDER BY, whichever row SQLite returns
	 * first is used.
	 */
	public synchronized ClazzWorkContact getContactByClazzId(String account, long id)
	{
		Cursor cur = null;
		ClazzWorkContact mc = null;
		try
		{
				cur = query("clazzwork_contact", null, "account_name=? and classid=?",
						new String[]{account, String.valueOf(id) }, null, null, null, null);
			cur.moveToFirst();

			mc = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		return mc;
	}
	/**
	 * 更新联系人的名称和头像信息
	 * @param account
	 * @param id
	 * @param userName
	 * @param avatar
	 * @return
	 */
	public synchronized int updateContactNameById(String account, long id, String userName, String avatar){
		// A contact that is not cached is left alone. The avatar is written only together with a
		// non-empty name that differs from the stored one. -1 means no update was attempted.
		ClazzWorkContact mc = getContactById(account, id);
		int rs = -1;
		if(mc != null && !StringUtil.isNullOrEmpty(userName) && !mc.getName().equals(userName)){
			ContentValues cv = new ContentValues();
			cv.put("name", userName);
			if(!StringUtil.isNullOrEmpty(avatar))
				cv.put("avatar_url", avatar);
			rs = update("clazzwork_contact", cv, "account_name=? and id=?",
					new String[]
					{ account, String.valueOf(id) });
		}
		return rs;
	}

	/**
	 * Searches short_dn across all accounts, since there is no account filter, and returns the
	 * first match.
	 */
	public synchronized ClazzWorkContact getContactByShortDn(String shortDn)
	{
		Cursor cur = null;
		ClazzWorkContact mc = null;
		try
		{
				cur = query("clazzwork_contact", null, "short_dn=?",
						new String[] { shortDn }, null, null, null, null);
			cur.moveToFirst();

			mc = ClazzWorkContact.fromCursorHelper(new CursorHelper(cur));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		return mc;
	}


	/**
	 * Deleting the groups fires clgroup_delete once per row, so the account's contacts that belong
	 * to those groups are removed as well.
	 */
	public int deleteContactGroup(String account)
	{
		int rs = delete("clazzwork_contact_group", "account_name=?", new String[]
		{ account });
		return rs;
	}

	/**
	 * Removes only contact rows and leaves this account's group rows in place.
	 */
	public int deleteContact(String account)
	{
		int rs = delete("clazzwork_contact", "account_name=?", new String[]
		{ account });
		return rs;
	}

	public int deleteParentClass(String account)
	{
		int rs = delete("parent_class", "account_name=?", new String[]{account});
		return rs;
	}

	public int deleteTeacherClass(String account)
	{
		int rs = delete("teacher_class", "account_name=?", new String[]{account});
		return rs;
	}
}
