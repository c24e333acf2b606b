package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * CommonDialogwithBtn with a title, a message and one or two buttons. A null cancel text shows
 * only the ok button. A button without a listener closes the dialog. setCancelable set before
 * show() is kept (the back key and touches outside follow it).
 */
public class MyCommonDialog extends CommonDialogwithBtn {

	private boolean mCancelable = true;

	private View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isShowing()) {
				dismiss();
			}
		}
	};

	public MyCommonDialog(Context context, String title, String content,
			String cancel, String ok) {
		super(context, title, content, cancel, ok, cancel != null, true, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// CommonDialogwithBtn.onCreate applies its own cancelable flag; put back the one set here.
		boolean cancelable = mCancelable;
		super.onCreate(savedInstanceState);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
	}

	@Override
	public void setCancelable(boolean flag) {
		mCancelable = flag;
		super.setCancelable(flag);
	}

	@Override
	public View.OnClickListener getCancelListener() {
		View.OnClickListener listener = super.getCancelListener();
		return listener != null ? listener : dismissListener;
	}

	@Override
	public View.OnClickListener getOkListener() {
		View.OnClickListener listener = super.getOkListener();
		return listener != null ? listener : dismissListener;
	}
}
