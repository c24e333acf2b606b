/*
 * Reads package details from the PackageManager and checks phone-number format and screen width.
 * An instance bound to a Context decodes a content URI into a reduced bitmap.
 */
package com.ralsarex.educloud.ah.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * 应用信息与格式判断
 */
public class Utils {

	/** 当前版本号（versionCode） */
	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string, never null, when the package cannot be found.
			return "";
		}
	}

	/** manifest 中 application 的 meta-data */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getString gives null when the value was stored as another type, such as a
			// number.
			return ai.metaData == null ? null : ai.metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 手机号码：1 开头的 11 位数字 */
	public static boolean isPhoneNumber(String number) {
		// The pattern is anchored at both ends: a 1 followed by exactly ten digits. A leading +86,
		// spaces or dashes make it fail.
		return number != null && number.matches("^1\\d{10}$");
	}

	public static int getWindowWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private Context mContext;

	public Utils(Context context) {
		mContext = context;
	}

	/** uri 指向的图片，按不小于 w x h 的最大缩小倍数解码 */
	public android.graphics.Bitmap getPathBitmap(android.net.Uri uri, int w, int h) throws java.io.FileNotFoundException {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first stream only fills outWidth and outHeight, so a second stream is opened for
		// the real decode.
		android.graphics.BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(uri), null, options);
		int sample = 1;
		// Doubles the sample while both halved sides still reach w and h. For a 4000x3000 picture
		// and 500x500 it stops at 4, giving about 1000x750.
		while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		options = new android.graphics.BitmapFactory.Options();
		options.inSampleSize = sample;
		return android.graphics.BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(uri), null, options);
	}
}
