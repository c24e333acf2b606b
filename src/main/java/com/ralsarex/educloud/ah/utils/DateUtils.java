package com.ralsarex.educloud.ah.utils;

/**
 * 日期工具
 */
public class DateUtils {

	/** 一周前的此刻（毫秒） */
	public static long getNowBeforeWeek() {
		return System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
	}
}
