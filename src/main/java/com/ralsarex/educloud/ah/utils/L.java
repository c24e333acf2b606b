/*
 * Thin wrappers over android.util.Log that turn any tag argument into a string. A String is used
 * as given, any other object gives its class's simple name, and null gives "L".
 */
package com.ralsarex.educloud.ah.utils;

import android.util.Log;

/**
 * 日志工具，tag 为调用者的类名（或给定的字符串）
 */
public class L {

	private static String tag(Object tag) {
		if (tag instanceof String) {
			return (String) tag;
		}
		return tag == null ? "L" : tag.getClass().getSimpleName();
	}

	public static void d(Object tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag(tag), String.valueOf(msg));
	}

	public static void i(Object tag, String msg) {
		Log.i(tag(tag), String.valueOf(msg));
	}

	public static void w(Object tag, String msg) {
		Log.w(tag(tag), String.valueOf(msg));
	}

	public static void e(Object tag, String msg) {
		Log.e(tag(tag), String.valueOf(msg));
	}

	public static void e(Object tag, Exception e) {
		Log.e(tag(tag), String.valueOf(e), e);
	}
}
