/*
 * Device and request helpers: the device id, the network type as text, a timestamp string, a
 * non-negative random number, and an md5 passed on to the messenger library's Utilities.
 */
package com.ralsarex.educloud.ah.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 设备、网络与摘要工具
 */
public class Utilities {

	private static final Random RANDOM = new Random();

	/** 设备号，取不到时为 null */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/** 32 位小写十六进制 md5 */
	public static String md5(String str) {
		return info.emm.messenger.Utilities.MD5(str);
	}

	/** 当前网络类型：wifi、mobile 或 none */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected network that is not Wi-Fi, such as mobile data or Ethernet, is reported as
		// mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** 当前时间，格式为空时 yyyyMMddHHmmss */
	public static String formatNow(String format) {
		return new SimpleDateFormat(format == null ? "yyyyMMddHHmmss" : format,
				Locale.getDefault()).format(new Date());
	}

	public static int randomInt() {
		// The result is in the range 0 to Integer.MAX_VALUE - 1, so it is never negative.
		return RANDOM.nextInt(Integer.MAX_VALUE);
	}
}
