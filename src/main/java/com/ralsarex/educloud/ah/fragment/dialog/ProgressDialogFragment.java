/*
 * Builds a progress dialog from a CustomDialog that does not close on outside touches. Subclasses
 * can override hooks to supply a title, a message and cancel handling; by default these return
 * null or do nothing.
 */
package com.ralsarex.educloud.ah.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralsarex.educloud.ah.widget.CustomDialog;

public class ProgressDialogFragment extends SchoolDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CustomDialog mCustomDlg = new CustomDialog(getBaseActivity());
		Dialog mDlg = mCustomDlg.getDialog();
		mDlg.setCanceledOnTouchOutside(false);
		// The cancel listener is attached only for cancelable fragments, so the onCancel hook
		// never runs when cancelable is false.
		if (isCancelable()) {
			mCustomDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ProgressDialogFragment.this.onCancel();
				}
			});
		}

		String title = getTitle();
		String msg = getMessage();
		// A null title or message from the hooks skips the matching setter instead of passing
		// null.
		if (title != null)
			mCustomDlg.setTitle(title);
		if (msg != null)
			mCustomDlg.setProgressMessage(msg);
		return mDlg;
	}

	protected String getTitle() {
		return null;
	}

	protected String getMessage() {
		return null;
	}

	protected void onCancel() {
	}

}
