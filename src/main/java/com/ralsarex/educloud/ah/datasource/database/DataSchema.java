/*
 * Holds the app's SQLite schema as constants. Each nested interface names one table and its
 * columns, gives the CREATE and DROP statements built by joining those names, and holds the int
 * flag and status values some columns take. Every nested interface extends BaseColumns, so
 * BaseColumns._ID becomes each table's autoincrement integer primary key. Many tables keep rows
 * per user in an account_name column that has no foreign key. Three triggers add rules across
 * rows: one keeps a single default account, and two delete contacts when their group row is
 * deleted, so the tables they touch must exist when they fire.
 */
package com.ralsarex.educloud.ah.datasource.database;

import android.provider.BaseColumns;

public interface DataSchema {
	
	/**
	 * Keep this exactly as is, whitespace included: any change to this string names a different
	 * database.
	 */
	public static final String DATABASE_NAME = "educloud_android_ah.db ";
	/**
	 * Only a prefix: callers append a table name. With if exists, dropping a table that was never
	 * created does nothing instead of raising an SQL error.
	 */
	public static final String DROP_TABLE = "drop table if exists ";
	public static final int DATABASE_VERSION = 19;
	/**
	 * One row per login: the unique constraint on account_name in CREATE_ACCOUNT_TABLE_SQL makes
	 * the name the real key, while _ID is only a surrogate.
	 */
	public static interface AccountTable extends BaseColumns {
		/**
		 * These are the values for the IS_DEFAULT column. A row with NULL there counts as neither,
		 * since the trigger tests only for 1 and resets only rows holding 1.
		 */
		public static final int FLAG_NOT_DEFAULT_ACCOUNT = 0;
		public static final int FLAG_IS_DEFAULT_ACCOUNT = 1;
		public static final String TABLE_NAME = "account";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_PASSWORD = "account_password";
		public static final String XXT_ACCESS_TOKEN = "xxt_access_token";
		public static final String SQ_ACCESS_TOKEN = "sq_access_token";
		public static final String USER_ID = "user_id";
		public static final String USER_NAME = "user_name";
		public static final String USER_TYPE = "user_type";
		public static final String IS_DEFAULT = "flag_is_default";
		/**
		 * Stored in an integer column, as are the three LAST_SYNC_* values below, so all of them
		 * compare numerically in SQL.
		 */
		public static final String LAST_LOGIN_DATE = "last_login_date";
		public static final String CURRENT_CLASS_ID = "current_class_id";
		public static final String CURRENT_CLASS_NAME = "current_class_name";
		// 同步教师班级通讯录时的login_date
		public static final String LAST_SYNC_TEACHER_CLASS_DATE = "last_sync_teacher_class_date";
		// 同步教职工短信联系人时的login_date
		public static final String LAST_SYNC_JOB_SMS_CONTACT = "last_sync_job_sms_contact";
		// 同步家长短信联系人时的login_date
		public static final String LAST_SYNC_HOME_SMS_CONTACT = "last_sync_home_sms_contact";
		public static final String REMEMBER = "remember";
		public static final String IM_TOKEN = "im_token";
		public static final String SIGN = "sign";
		// 聊天id
		public static final String IM_ID = "im_id";

		/**
		 * Spells the table name as a literal instead of using TABLE_NAME, so renaming the table
		 * means editing both.
		 */
		public static final String DROP_ACCOUNT_TABLE_SQL = "drop table if exists account";
		/**
		 * Only account_name is not null, so every other column may be left out of an insert.
		 * Because of unique(account_name), a plain insert of an existing name fails. A replace
		 * such as DBUtils.replaceValues instead deletes the old row and inserts a fresh one:
		 * replacing name "a" held at _id 3 gives a new, larger _id, and any column missing from
		 * the new ContentValues becomes NULL.
		 */
		public static final String CREATE_ACCOUNT_TABLE_SQL = "create table account("
			    + BaseColumns._ID + " integer primary key autoincrement,"+ ACCOUNT_NAME+ " text not null,"
				+ ACCOUNT_PASSWORD + " text," + XXT_ACCESS_TOKEN+ " text," + SQ_ACCESS_TOKEN+ " text,"
				+ USER_ID + " integer," + USER_NAME + " text,"+ USER_TYPE +" integer,"+
				IS_DEFAULT +" integer,"+LAST_LOGIN_DATE +" integer,"+ CURRENT_CLASS_ID +" integer,"+
				CURRENT_CLASS_NAME + " text,"+LAST_SYNC_TEACHER_CLASS_DATE +" integer,"+ LAST_SYNC_HOME_SMS_CONTACT+ " integer,"+
				LAST_SYNC_JOB_SMS_CONTACT +" integer,"+REMEMBER+ " integer,"+IM_TOKEN+" text,"+SIGN +" text,"+IM_ID+" integer,unique ("+ACCOUNT_NAME+"));";
		/**
		 * Runs before every insert into account of a default row, including a replace, and clears
		 * the default flag on all existing rows, so at most one row keeps flag 1. The literals 0 and
		 * 1 must stay equal to FLAG_NOT_DEFAULT_ACCOUNT and FLAG_IS_DEFAULT_ACCOUNT.
		 */
		public static final String CREATE_TRIGGER_ACCOUNT_INSERT = "create trigger account_insert before insert on "
				+ TABLE_NAME
				+ " when new." + IS_DEFAULT + " = 1"
				+ " begin update "
				+ TABLE_NAME
				+ " set "
				+ IS_DEFAULT
				+ " = 0 where "
				+ IS_DEFAULT
				+ " = 1; end;";
	}

	/**
	 * No unique constraint, so the same account_name can be stored many times. Callers that want
	 * one entry per name must check before inserting.
	 */
	public static interface HistoryAccountTable extends BaseColumns {
		public static final String TABLE_NAME = "historyaccounts";
		public static final String ACCOUNT_NAME = "account_name";

		public static final String DROP_TABLE_SQL = "drop table if exists historyaccounts";
		public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT" + ");";

	}

	/**
	 * Each row pairs an account with a child (CHILD_ID, CHILD_NAME) and that child's class.
	 * Nothing prevents duplicate rows for the same pair.
	 */
	public static interface ParentClassTable extends BaseColumns {

		public static final String TABLE_NAME = "parent_class";
		public static final String ACCOUNT_NAME = "account_name";
		/**
		 * The child columns are named plain id and name, so SQL written by hand must use those
		 * short names.
		 */
		public static final String CHILD_ID = "id";
		public static final String CHILD_NAME = "name";
		public static final String CLASS_ID = "class_id";
		public static final String CLASS_NAME = "class_name";

		public static final String CREATE_PARENT_CLASS_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ACCOUNT_NAME + " text,"
				+ CHILD_ID + " integer," + CHILD_NAME + " text," + CLASS_ID + " integer," +CLASS_NAME +" text);";

		public static final String DROP_CHILDREN_CLASS_TABLE_SQL = "drop table if exists parent_class";
	}

	/**
	 * All three data columns are not null, so an insert missing account_name, class_id or
	 * class_name fails instead of storing a partial row.
	 */
	public static interface TeacherClassTable extends BaseColumns {

		public static final String TABLE_NAME = "teacher_class";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String CLASS_ID = "class_id";
		public static final String CLASS_NAME = "class_name";

		public static final String CREATE_TEACHER_CLASS_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ACCOUNT_NAME + " text not null,"
				+ CLASS_ID + " integer not null," + CLASS_NAME + " text not null);";

		public static final String DROP_TEACHER_CLASS_TABLE_SQL = "drop table if exists teacher_class";
	}

	/**
	 * The status values 0, 1 and -1 are plain ints. -1 equals DBUtils.NO_ID, so a status and a
	 * failed insert result cannot be told apart by value alone.
	 */
	public static interface SmsTable extends BaseColumns {

		public static final int SMS_STATUS_WAITING = 0;
		public static final int SMS_STATUS_SENT = 1;
		public static final int SMS_STATUS_ERROR = -1;

		public static final String TABLE_NAME = "sms";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String SMS_ID = "sms_id";
		public static final String SMS_TYPE = "sms_type";
		public static final String SMS_RECEIVER_ID = "sms_receiver_id";
		public static final String SMS_QUERY_TYPE = "sms_query_type";
		public static final String SMS_CONTENT = "sms_content";
		public static final String SMS_TIMESTAMP = "sms_timestamp";
		public static final String SMS_RECEIVER_NAME = "sms_receiver_name";
		public static final String SMS_SENDER_ID = "sms_sender_id";
		public static final String SMS_SENDER_NAME = "sms_sender_name";
		public static final String SMS_FLAG_READ = "sms_flag_read";
		public static final String SMS_FLAG_FAVORITE = "sms_flag_favorite";
		public static final String SMS_SESSION_ID = "sms_session_id";
		public static final String SMS_MONTH = "sms_month";
		public static final String SMS_RECODE_TIME = "sms_recode_time";
		public static final String SMS_OUTBOUND_STATUS = "sms_outbound_status";

		public static final String DROP_SMS_TABLE_SQL = "drop table if exists sms";

		/**
		 * Only account_name is required. SMS_TIMESTAMP and SMS_MONTH are text while
		 * SMS_RECODE_TIME is integer, so ordering by the text columns goes by characters: "9"
		 * sorts after "10", whereas the integers 9 and 10 sort numerically.
		 */
		public static final String CREATE_SMS_TABLE_SQL = "create table "+TABLE_NAME+"(" + BaseColumns._ID
				+ " integer primary key autoincrement," + ACCOUNT_NAME + " text not null," + SMS_ID
				+ " integer," + SMS_TYPE + " integer," + SMS_RECEIVER_ID + " integer," + SMS_QUERY_TYPE
				+ " integer," + SMS_CONTENT + " text," + SMS_TIMESTAMP + " text,"
				+ SMS_RECEIVER_NAME + " text," + SMS_SENDER_ID + " integer,"+ SMS_SENDER_NAME +" text,"
				+ SMS_FLAG_READ + " INTEGER," + SMS_FLAG_FAVORITE + " INTEGER," + SMS_SESSION_ID
				+ " text,"+SMS_RECODE_TIME+" integer,"+SMS_OUTBOUND_STATUS+" INTEGER,"+SMS_MONTH + " text" + ");";

	}

	/**
	 * Contacts belong to a group through GROUP_ID, which holds the group's ID column value, not
	 * its _ID. The group_delete trigger in SmsContactGroupTable depends on that match.
	 */
	public static interface SmsContactTable extends BaseColumns {

		public static final String TABLE_NAME = "sms_contact";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String GROUP_ID = "group_id";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String PROVINCE = "province";
		public static final String TELPHONE = "telphone";
		public static final String ORDER_STATE = "order_state";
		public static final String ORDER_DESC = "order_desc";
		public static final String TYPE = "type"; 

		/**
		 * Built from TABLE_NAME, so it follows a rename, unlike the literal DROP statements in
		 * several other tables.
		 */
		public static final String DROP_TABLE_SQL = "drop table if exists "+TABLE_NAME;
		public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT," + GROUP_ID + " INTEGER," + ID + " INTEGER," + NAME
				+ " TEXT," + PROVINCE + " TEXT," + TELPHONE + " TEXT," + ORDER_STATE + " INTEGER,"
				+ ORDER_DESC + " TEXT," + TYPE + " INTEGER);";
	}

	/**
	 * Groups are kept per account_name, which is not null. TYPE_HOME and TYPE_JOB are 1 and 2, but
	 * no constraint limits contact_type to those values.
	 */
	public static interface SmsContactGroupTable extends BaseColumns {

		public static final int TYPE_HOME = 1;
		public static final int TYPE_JOB = 2;

		public static final String TABLE_NAME = "sms_contact_group";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String MEMBER_COUNT = "member_count";
		public static final String CONTACT_TYPE = "contact_type";
		/**
		 * After each deleted group row, removes every sms_contact whose group_id equals the
		 * deleted row's id. The match ignores account_name: deleting a group with id 7 for one
		 * account also removes contacts with group_id 7 stored under another account. A bulk
		 * delete fires it once per row.
		 */
		public static final String CREATE_TRIGGER_GROUP_DELETE = "create trigger group_delete after delete on sms_contact_group begin  delete from sms_contact where "+SmsContactTable.GROUP_ID+"=old."+ID+"; end;";
		public static final String DROP_TABLE_SQL = "drop table if exists "+TABLE_NAME;
		public static final String CREATE_TABLE_SQL = "create table "+TABLE_NAME+"(" + BaseColumns._ID
				+ " integer primary key autoincrement,"+ACCOUNT_NAME+" TEXT NOT NULL,"  + ID + " INTEGER," + NAME + " TEXT," + MEMBER_COUNT
				+ " INTEGER," + CONTACT_TYPE + " integer);";
	}

	/**
	 * Every data column is not null text, so M_TIME and M_DATE hold strings and any insert must
	 * supply all four.
	 */
	public static interface MMSInfoTable extends BaseColumns { 

		public static final String TABLE_NAME = "mmsinfo";
		public static final String M_ID = "m_id";
		public static final String M_TITLE = "m_title";
		public static final String M_TIME = "m_time";
		public static final String M_DATE = "m_date";

		public static final String CREATE_MMSINFO_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + M_ID + " text not null,"
				+ M_TITLE + " text not null," + M_TIME + " text not null," + M_DATE
				+ " text not null);";
		public static final String DROP_MMSINFO_TABLE_SQL = "drop table if exists " + TABLE_NAME;
	}

	/**
	 * No DROP statement is defined for this table. Refer to the image column only through IMAGE,
	 * since the stored column name is exactly its value.
	 */
	public static interface ImageTable extends BaseColumns {

		public static final String TABLE_NAME = "image";
		public static final String ID = "id";
		public static final String IMAGE = "iamge";

		public static final String CREATE_IMAGE_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ID + " text not null,"
				+ IMAGE + " text" + " )";
	}

	/**
	 * Its create statement reuses the name CREATE_IMAGE_TABLE_SQL but builds the priased table, so
	 * qualify it with the interface name to keep the two apart.
	 */
	public static interface PriasedTable extends BaseColumns {

		public static final String TABLE_NAME = "priased";
		public static final String ID = "id";
		public static final String USERID = "userid";
		public static final String NAME = "name";

		public static final String CREATE_IMAGE_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ID + " text not null,"
				+ USERID + " text," + NAME + " text" + " )";
	}

	/**
	 * dy_id, name and userid are not null, and the counts and ISPRIASED are integers. USERID is
	 * text, so a numeric user id is stored in its string form.
	 */
	public static interface DynamicTabel extends BaseColumns {

		public static final String TABLE_NAME = "dynamic";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String DY_ID = "dy_id";
		public static final String AVATAR = "avatar";
		public static final String NAME = "name";
		public static final String USERID = "userid";
		public static final String ROLE = "role";
		public static final String TYPE = "type";
		public static final String THEME = "theme";
		public static final String TIME = "time";
		public static final String COMMENTNUM = "commentnum";
		public static final String PRAISEDNUM = "priasednum";
		public static final String ISPRIASED = "ispraised";
		public static final String CONTENT = "content";
		public static final String CONTENT_TYPE = "content_type";
		public static final String CLAZZ_ID = "clazz_id";

		public static final String CREATE_DYNAMIC_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ACCOUNT_NAME + " text,"
				+ DY_ID + " text not null," + AVATAR + " text," + NAME + " text not null," + USERID
				+ " text not null," + ROLE + " integer," + TIME + " text," + CONTENT + " text,"
				+ CLAZZ_ID + " integer," + CONTENT_TYPE + " integer," + TYPE + " integer," + THEME
				+ " text," + PRAISEDNUM + " integer," + COMMENTNUM + " integer," + ISPRIASED
				+ " integer )";
	}

	/**
	 * Only id is required. Every other column, USERID and OUSERID included, is text, so ids
	 * compare as strings here.
	 */
	public static interface CommentTable extends BaseColumns {

		public static final String TABLE_NAME = "comment";
		public static final String ID = "id";
		public static final String C_ID = "c_id";
		public static final String USERID = "userid";
		public static final String USERNAME = "username";
		public static final String CONTENT = "content";
		public static final String OC_ID = "oc_id";
		public static final String OUSERID = "ouserid";
		public static final String OUSERNAME = "ousername";

		public static final String CREATE_COMMENT_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ID + " text not null,"
				+ C_ID + " text," + USERID + " text," + USERNAME + " text," + CONTENT + " text,"
				+ OC_ID + " text," + OUSERID + " text," + OUSERNAME + " text )";
	}

	/**
	 * Stores one BLOB per row, tied to account_name and class_id without any constraint, so a
	 * second insert for the same pair adds a row instead of replacing the first.
	 */
	public static interface AlbumTable extends BaseColumns {

		public static final String TABLE_NAME = "album";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String CLASS_ID = "class_id";
		public static final String ALBUM = "album";

		public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT,"
				+ CLASS_ID + " INTEGER," + ALBUM + " BLOB);";
		public static final String DROP_TABLE_SQL = "drop table if exists album";

	}

	/**
	 * Like AlbumTable, each row keeps raw bytes per account_name and class_id, here in two BLOB
	 * columns that may each be NULL.
	 */
	public static interface DiscussTable extends BaseColumns {
		public static final String TABLE_NAME = "discuss";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String CLASS_ID = "class_id";
		public static final String DISCUSS = "discuss";
		public static final String FORWARDED_DISCUSS = "forwarded_discuss";

		public static final String CREATE_TABLE_SQL = "create TABLE discuss(" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT," + CLASS_ID
				+ " INTEGER," + DISCUSS + " BLOB," + FORWARDED_DISCUSS + " BLOB);";
		public static final String DROP_TABLE_SQL = "drop table if exists discuss";

	}

	/**
	 * id, r_id, title and t_key are not null. t_key is the only integer data column, so an insert
	 * without it fails.
	 */
	public static interface AuditoriumTable extends BaseColumns {
		public static final String TABLE_NAME = "auditorium";
		public static final String ID = "id";
		public static final String R_ID = "r_id";
		public static final String TITLE = "title";
		public static final String TIME = "time";
		public static final String ORATOR = "orator";
		public static final String ORATOR_INTRO = "orator_intro";
		public static final String VIDEO_INTRO = "video_intro";
		public static final String VIDEO_URL = "video_url";
		public static final String T_KEY = "t_key";
		public static final String CREATE_AUDITORIUM_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " integer primary key autoincrement," + ID + " text not null,"
				+ R_ID + " text not null," + TITLE + " text not null," + TIME + " text,"
				+ ORATOR + " text," + ORATOR_INTRO + " text," + VIDEO_INTRO + " text,"
				+ VIDEO_URL + " text," + T_KEY + " integer not null" + ")";
		public static final String DROP_AUDITORIUM_TABLE_SQL = "drop table if exists " + TABLE_NAME;
	}

	/**
	 * One BLOB per row with only account_name beside it, so any number of rows may exist per
	 * account.
	 */
	public static interface SchoolNewsTable extends BaseColumns {
		public static final String TABLE_NAME = "schoolnews";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String SCHOOL_NEWS = "school_news";

		public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT,"
				+ SCHOOL_NEWS + " BLOB);";
		public static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;

	}

	/**
	 * NUMBER is an integer column kept next to the TEACHERFNUM blob, and neither column is
	 * constrained.
	 */
	public static interface TeacherFNumTable extends BaseColumns {
		public static final String TABLE_NAME = "teacherfnum";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String NUMBER = "number";
		public static final String TEACHERFNUM = "teacherfnum";

		public static final String CREATE_TABLE_SQL = "create TABLE " + TABLE_NAME + "("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT,"
				+ NUMBER + " INTEGER," + TEACHERFNUM + " BLOB);";
		public static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;
	}

	/**
	 * unique(smsid) lets each smsid be stored only once. A second plain insert of the same value
	 * fails with a constraint error, while a replace deletes the old row and inserts a new one.
	 */
	public static interface SMSNoticeTable extends BaseColumns {
		public static final String TABLE_NAME = "smsnotice";
		public static final String SMSID = "smsid";

		public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + SMSID + " text  not null"+
				",unique ("+SMSID+")"+");";

		public static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;

	}

	/**
	 * All three data columns are nullable text, so AD_LASTTIME compares as characters, not as a
	 * number or date.
	 */
	public static interface AdTable extends BaseColumns {
		public static final String TABLE_NAME = "ad";
		public static final String AD_ID = "ad_id";
		public static final String AD_URL = "ad_url";
		public static final String AD_LASTTIME = "ad_lasttime";

		public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + AD_ID + " text," + AD_URL
				+ " text," + AD_LASTTIME + " text" + ");";

		public static final String DROP_TABLE_SQL = "drop table if exists " + TABLE_NAME;
	}
	
	/**
	 * Same layout as SmsTable without SMS_FLAG_FAVORITE, SMS_RECODE_TIME and SMS_OUTBOUND_STATUS.
	 * ContentValues taken from a SmsTable row must drop those keys, or the insert fails on an
	 * unknown column.
	 */
	public static interface SmsHistoryTable extends BaseColumns {
		
		public static final int SMS_STATUS_WAITING = 0;
		public static final int SMS_STATUS_SENT = 1;
		public static final int SMS_STATUS_ERROR = -1;

		public static final String TABLE_NAME = "sms_history";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String SMS_ID = "sms_id";
		public static final String SMS_TYPE = "sms_type";
		public static final String SMS_RECEIVER_ID = "sms_receiver_id";
		public static final String SMS_QUERY_TYPE = "sms_query_type";
		public static final String SMS_CONTENT = "sms_content";
		public static final String SMS_TIMESTAMP = "sms_timestamp";
		public static final String SMS_RECEIVER_NAME = "sms_receiver_name";
		public static final String SMS_SENDER_ID = "sms_sender_id";
		public static final String SMS_SENDER_NAME = "sms_sender_name";
		public static final String SMS_FLAG_READ = "sms_flag_read";
		public static final String SMS_SESSION_ID = "sms_session_id";
		public static final String SMS_MONTH = "sms_month";
		public static final String DROP_SMS_TABLE_SQL = "drop table if exists sms_history";
		public static final String CREATE_SMS_TABLE_SQL = "create table sms_history(" + BaseColumns._ID
				+ " integer primary key autoincrement," + ACCOUNT_NAME + " text not null," + SMS_ID
				+ " integer," + SMS_TYPE + " integer," + SMS_RECEIVER_ID + " integer," + SMS_QUERY_TYPE
				+ " integer," + SMS_CONTENT + " text," + SMS_TIMESTAMP + " text,"
				+ SMS_RECEIVER_NAME + " text," + SMS_SENDER_ID + " integer,"+ SMS_SENDER_NAME +" text,"
				+ SMS_FLAG_READ + " integer," + SMS_SESSION_ID
				+ " text," + SMS_MONTH + " text" + ");";
	}
	
	/**
	 * Groups are kept per account_name, as in SmsContactGroupTable, with extra class, school, role
	 * and tab columns. The clgroup_delete trigger removes their member contacts.
	 */
	public static interface ClazzWorkContactGroupTable extends BaseColumns{
		public static final String TABLE_NAME = "clazzwork_contact_group";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String CLASSID = "classid";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String SCHOOL_NAME = "school_name";
		public static final String TYPE = "type";
		public static final String DESC = "desc";
		public static final String ROLE = "role";
		public static final String MEMBER_COUNT = "member_count";
		public static final String TAB = "tab";
		
		public static final int TYPE_HOME = 1;
		public static final int TYPE_JOB = 2;
		
		/**
		 * account_name is not null. TYPE is declared TEXT, so an integer such as TYPE_HOME written
		 * there is stored as the text '1'.
		 */
		public static final String CREATE_TABLE_SQL = "create table "+TABLE_NAME+"(" + BaseColumns._ID
				+ " integer primary key autoincrement,"+ACCOUNT_NAME+" TEXT NOT NULL,"  + ID + " INTEGER,"
				+ NAME + " TEXT," +SCHOOL_NAME +" TEXT," +TYPE + " TEXT,"+DESC + " TEXT,"+ ROLE + " INTEGER," + CLASSID + " INTEGER,"
						+TAB+" INTEGER,"+ MEMBER_COUNT+ " INTEGER);";
		public static final String DROP_TABLE_SQL = "drop table if exists "+TABLE_NAME;
		
		/**
		 * After each deleted group row, deletes every clazzwork_contact whose group_id equals that
		 * row's id, whatever its account_name, just as group_delete does.
		 */
		public static final String CREATE_TRIGGER_GROUP_DELETE = "create trigger clgroup_delete after delete on "
				+ TABLE_NAME + " begin  delete from clazzwork_contact where " + ClazzWorkContactTable.GROUP_ID + "=old."
				+ ID + "; end;";
	}
	
	/**
	 * Contacts link to ClazzWorkContactGroupTable by GROUP_ID matching the group's ID column. ID
	 * and REMOTEID are separate integer columns, neither constrained.
	 */
	public static interface ClazzWorkContactTable extends BaseColumns{
		public static final String TABLE_NAME = "clazzwork_contact";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String GROUP_ID = "group_id";
		public static final String ID = "id";
		public static final String REMOTEID = "remote_id";
		public static final String NAME = "name";
		public static final String SCHOOL_NAME = "school_name";
		public static final String TYPE = "type";
		public static final String DN = "dn";
		public static final String  CLASSID = "classid";
		/** 班级名称 */
		public static final String CLASSNAME = "class_name";
		/** 是否是公共联系人 */
		public static final String IS_PUBLIC = "is_public";
		public static final String SHORT_DN ="short_dn";
		public static final String INVITE ="invite";
		public static final String AVATAR_URL = "avatar_url";
		/**
		 * No column besides _ID has a constraint, so an insert may give any subset of columns, and
		 * duplicate rows for the same contact are allowed. IS_PUBLIC and INVITE are integers.
		 */
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"(" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + ACCOUNT_NAME + " TEXT," + GROUP_ID + " INTEGER," + ID + " INTEGER," +REMOTEID +" INTEGER," 
				+ NAME
				+ " TEXT," +SCHOOL_NAME +" TEXT," + TYPE + " INTEGER," + DN+ " TEXT,"+CLASSID
				+" INTEGER ,"+CLASSNAME+" text ,"+IS_PUBLIC+" INTEGER ,"+SHORT_DN+" TEXT ,"+INVITE +" INTEGER ,"+AVATAR_URL+" TEXT);";
		public static final String DROP_TABLE_SQL = "drop table if exists "+TABLE_NAME;
	}
	
}
