/*
 * Adds only a constructor taking a Context; all behaviour comes from CommonDialogwithBtn.
 */
package com.ralsarex.educloud.ah.widget;

import android.content.Context;

/**
 * The app's common dialog: CommonDialogwithBtn's box with a title, content and two buttons, all
 * from the layout's defaults unless set there.
 */
public class CommonDialog extends CommonDialogwithBtn {

	public CommonDialog(Context context) {
		super(context);
	}
}
