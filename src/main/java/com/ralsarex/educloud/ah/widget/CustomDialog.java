/*
 * Wraps an indeterminate ProgressDialog without showing it. The caller sets the title, message and
 * cancel listener, then shows or dismisses the dialog returned by getDialog.
 */
package com.ralsarex.educloud.ah.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 等待框：标题、进度文字，可取消时回调 OnCancelListener
 */
public class CustomDialog {

	private final ProgressDialog mDialog;

	public CustomDialog(Context context) {
		mDialog = new ProgressDialog(context);
		mDialog.setIndeterminate(true);
	}

	public Dialog getDialog() {
		return mDialog;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mDialog.setOnCancelListener(listener);
	}

	public void setTitle(String title) {
		mDialog.setTitle(title);
	}

	public void setProgressMessage(String message) {
		mDialog.setMessage(message);
	}
}
