/*
 * Keeps one progress dialog for the whole app in a static field. Every show first dismisses the
 * previous dialog, and setDialogMsg changes the text of the one currently showing.
 * dismissProgressBar closes it and clears the field, so later calls do nothing.
 */
package com.ralsarex.educloud.ah.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的等待对话框
 */
public class ProgressDialogUtils {

	private static ProgressDialog sDialog;

	public static void showProgressDialog(String msg, Context context) {
		showProgressDialog(msg, context, true);
	}

	public static void showProgressDialog(int resId, Context context, boolean cancelable) {
		showProgressDialog(context.getString(resId), context, cancelable);
	}

	public static void showProgressDialog(String msg, Context context, boolean cancelable) {
		dismissProgressBar();
		sDialog = new ProgressDialog(context);
		sDialog.setMessage(msg);
		sDialog.setCancelable(cancelable);
		sDialog.show();
	}

	public static void setDialogMsg(String msg) {
		if (sDialog != null) {
			sDialog.setMessage(msg);
		}
	}

	public static void dismissProgressBar() {
		if (sDialog != null) {
			try {
				sDialog.dismiss();
			} catch (Exception e) {
				// 所属的界面已经关闭
			}
			sDialog = null;
		}
	}
}
