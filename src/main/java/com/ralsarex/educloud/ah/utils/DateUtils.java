/*
 * Date helpers for feed items. getRelativeDate parses a server time string and chooses a label
 * from the minutes elapsed and the calendar day. getNowBeforeWeek gives a cutoff one week back.
 */
package com.ralsarex.educloud.ah.utils;

/**
 * 日期工具
 */
public class DateUtils {

	/** 班级空间动态的时间格式 */
	public static final java.text.SimpleDateFormat FORMAT_FEED = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 一周前的此刻（毫秒） */
	public static long getNowBeforeWeek() {
		// 7L keeps the product in long arithmetic; the result is now minus 604,800,000 ms.
		return System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" as shown beside a post: 刚刚, N分钟前, N小时前 (the same day), 昨天 HH:mm,
	 * M月d日 HH:mm this year, else yyyy-MM-dd; text that is not such a time is shown as it is.
	 */
	public static String getRelativeDate(String time) {
		java.util.Date date;
		try {
			date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).parse(time);
		} catch (Exception e) {
			// Null input also lands here, because parse throws on null, and it yields an empty
			// string.
			return time == null ? "" : time;
		}
		java.util.Calendar now = java.util.Calendar.getInstance();
		java.util.Calendar then = java.util.Calendar.getInstance();
		then.setTime(date);
		// A time in the future gives negative minutes and so shows as 刚刚.
		long minutes = (now.getTimeInMillis() - then.getTimeInMillis()) / 60000;
		boolean sameYear = now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR);
		// days is only meaningful within one year, so each day test also requires sameYear. A post
		// on the last day of the previous year therefore falls through to yyyy-MM-dd.
		int days = now.get(java.util.Calendar.DAY_OF_YEAR) - then.get(java.util.Calendar.DAY_OF_YEAR);
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (sameYear && days == 0) {
			// Whole hours by integer division: 150 minutes gives 2小时前.
			return minutes / 60 + "小时前";
		} else if (sameYear && days == 1) {
			return new java.text.SimpleDateFormat("昨天 HH:mm", java.util.Locale.CHINA).format(date);
		} else if (sameYear) {
			return new java.text.SimpleDateFormat("M月d日 HH:mm", java.util.Locale.CHINA).format(date);
		}
		return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(date);
	}
}
