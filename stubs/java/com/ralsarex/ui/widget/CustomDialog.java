// Stand-in for the maker's UI library (com.ralsarex.ui, not served by any registry): its dialog with a custom
// content view, with only the members the app calls.
package com.ralsarex.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * A dialog without a title whose content is a LinearLayout (id ui R.id.dialog_layout) holding the layout
 * given to setCustomView. cancelOnTouchOutside: a touch outside the dialog closes it.
 */
public class CustomDialog {

	private final Dialog mDialog;
	private final LinearLayout mLayout;

	public CustomDialog(Context context, boolean cancelOnTouchOutside) {
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLayout = new LinearLayout(context);
		mLayout.setId(com.ralsarex.ui.R.id.dialog_layout);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mDialog.setContentView(mLayout);
		mDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
	}

	public void setCustomView(int layoutResId) {
		mLayout.removeAllViews();
		LayoutInflater.from(mDialog.getContext()).inflate(layoutResId, mLayout, true);
	}

	public Dialog getDialog() {
		return mDialog;
	}

	public View findViewById(int id) {
		return mDialog.findViewById(id);
	}

	public void setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
