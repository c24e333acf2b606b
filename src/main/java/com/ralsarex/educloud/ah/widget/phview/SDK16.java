/*
 * Wraps View.postOnAnimation, an API 16 call, so the runnable runs on the next animation frame.
 */
package com.ralsarex.educloud.ah.widget.phview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(final View view, final Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
