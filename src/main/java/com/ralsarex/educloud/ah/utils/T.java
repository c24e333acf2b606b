/*
 * Shows a string resource as a long toast.
 */
package com.ralsarex.educloud.ah.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 长时间的提示
 */
public class T {

	public static void showLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
}
