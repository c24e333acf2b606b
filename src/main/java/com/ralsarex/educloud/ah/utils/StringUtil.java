/*
 * Treats null, empty and whitespace-only text alike, so " " counts as empty.
 */
package com.ralsarex.educloud.ah.utils;

/**
 * 字符串判断
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
