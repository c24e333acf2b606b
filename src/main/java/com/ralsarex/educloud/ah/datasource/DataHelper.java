/*
 * Owns the app's single ORMLite SQLite database and hands out one cached DAO per stored type.
 * getHelper keeps one helper per application context. The lifecycle callbacks create every table
 * in TABLES and, on any version change, drop and recreate them all. Each getter builds its DAO on
 * first use and reuses it afterwards.
 */
package com.ralsarex.educloud.ah.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.ClassRoom;
import com.ralsarex.educloud.ah.data.Contact;
import com.ralsarex.educloud.ah.data.StatisticsData;
import com.ralsarex.educloud.ah.data.http.AppBean;

import java.sql.SQLException;

/**
 * ORMLite database of accounts, children, classrooms, contacts, apps and statistics.
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "educloud_ah_orm.db";
	/**
	 * Raising this makes onUpgrade drop every table and recreate it empty, so all stored rows are
	 * lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Every persisted type must be listed here, because onCreate creates exactly these and
	 * onUpgrade drops exactly these, in this order.
	 */
	private static final Class<?>[] TABLES = { AccountData.class, AccountChild.class,
			ClassRoom.class, Contact.class, AppBean.class, StatisticsData.class };

	private static DataHelper instance;

	private final Context mContext;

	private Dao<AccountData, Integer> accountDao;
	private Dao<AccountChild, Integer> accountChildDao;
	private Dao<ClassRoom, Integer> classRoomDao;
	private Dao<Contact, Integer> contactDao;
	private Dao<AppBean, Integer> appDataDao;
	private Dao<StatisticsData, Integer> statisticsDao;

	private DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * One helper per application; a new application (as in each Robolectric test) gets a new one.
	 */
	public static synchronized DataHelper getHelper(Context context) {
		Context app = context.getApplicationContext();
		// A new helper is built whenever the application context differs from the stored one.
		// Passing an Activity is fine because only its application context is kept.
		if (instance == null || instance.mContext != app) {
			instance = new DataHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			// onCreate cannot throw SQLException, so a failed table creation comes out as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores errors such as a missing table, so the loop continues past
				// tables that were never created.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}

	public synchronized Dao<AccountData, Integer> getAccountDao() throws SQLException {
		if (accountDao == null) {
			// Built on first request and then reused. Because the method is synchronized, two
			// threads never build the DAO twice. The other getters follow the same pattern.
			accountDao = getDao(AccountData.class);
		}
		return accountDao;
	}

	public synchronized Dao<AccountChild, Integer> getAccountChildDao() throws SQLException {
		if (accountChildDao == null) {
			accountChildDao = getDao(AccountChild.class);
		}
		return accountChildDao;
	}

	public synchronized Dao<ClassRoom, Integer> getClassRoomDao() throws SQLException {
		if (classRoomDao == null) {
			classRoomDao = getDao(ClassRoom.class);
		}
		return classRoomDao;
	}

	public synchronized Dao<Contact, Integer> getContactDao() throws SQLException {
		if (contactDao == null) {
			contactDao = getDao(Contact.class);
		}
		return contactDao;
	}

	public synchronized Dao<AppBean, Integer> getAppDataDao() throws SQLException {
		if (appDataDao == null) {
			appDataDao = getDao(AppBean.class);
		}
		return appDataDao;
	}

	public synchronized Dao<StatisticsData, Integer> getStatisticsDao() throws SQLException {
		if (statisticsDao == null) {
			statisticsDao = getDao(StatisticsData.class);
		}
		return statisticsDao;
	}
}
