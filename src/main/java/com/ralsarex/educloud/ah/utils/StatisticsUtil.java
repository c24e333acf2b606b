/*
 * Static helpers that delete, upsert and read cached StatisticsData rows through the DAO supplied
 * by the given DataHelper. Each method catches SQLException and prints the stack trace instead of
 * passing it on, so callers see failure only through the return value: -1, an unchanged table, or
 * null.
 */
package com.ralsarex.educloud.ah.utils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.educloud.ah.data.StatisticsData;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.lib.util.LogUtils;

import java.sql.SQLException;
import java.util.List;

public class StatisticsUtil {
	/**
	 * Statistics:删除表中缓存的用户数据
	 * 
	 * @param personalId
	 * @param usertype
	 * @param dbhelper
	 * @return 删除的行数，出错时为-1
	 */
	public static int delStatisticsData(int personalId, int usertype, DataHelper dbhelper) {
		// Stays -1 only when an SQLException is thrown before delete returns, so a caller can tell
		// a failure apart from 0 matching rows.
		int deleted = -1;
		try {
			DeleteBuilder<StatisticsData, Integer> deleteBuilder = dbhelper.getStatisticsDao().deleteBuilder();
			deleteBuilder.where().eq("userId", personalId).and().eq("usertype", usertype);
			deleted = deleteBuilder.delete();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleted;

	}

	/**
	 * Statistics:登录用户后，更新表中缓存的用户数据
	 * 
	 * @param stData
	 * @param dbhelper
	 */
	public static void createOrUpdate(StatisticsData stData, DataHelper dbhelper) {
		try {
			// This runs in the same try block as the upsert below, so if it throws, the upsert is
			// skipped.
			dbhelper.getStatisticsDao().updateRaw("update AccountData set defaultUser = 0");// 把所有账号的默认指数改为0
			dbhelper.getStatisticsDao().createOrUpdate(stData);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Statistics:从表中查出当前登录的用户缓存的Statistics
	 * 
	 * @param personalId
	 * @param userType
	 * @param dbhelper
	 * @return 查到的第一条数据，没有时为null
	 */
	public static StatisticsData getCurStatisticsData(int personalId, int userType, DataHelper dbhelper) {
		StatisticsData data = null;
		try {
			QueryBuilder<StatisticsData, Integer> qb = dbhelper.getStatisticsDao().queryBuilder();
			qb.where().eq("userId", personalId).and().eq("userType", userType);
			List<StatisticsData> stList = qb.query();
			// When several rows match, only the first one is returned. An empty result is logged
			// and gives null.
			if (stList != null && stList.size() > 0) {
				data = stList.get(0);
			} else {
				LogUtils.e("stList is null or empty!!");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}

}
