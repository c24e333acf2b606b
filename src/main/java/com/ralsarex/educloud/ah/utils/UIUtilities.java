/*
 * Shows short toasts from either a string or a string resource; StatusUtils sends all its messages
 * through these.
 */
package com.ralsarex.educloud.ah.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 界面提示
 */
public class UIUtilities {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
