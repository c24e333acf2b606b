/*
 * Sizes itself with the default View measuring, then measures every child to exactly that size. It
 * places visible children one after another to the right, starting at its own left edge, so pages
 * after the first lie beyond its right edge.
 */
package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Guide pages laid side by side, each as large as this layout.
 */
public class GuideScrollLayout extends ViewGroup {

	public GuideScrollLayout(Context context) {
		super(context);
	}

	public GuideScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				// Coordinates are relative to this layout, so l and t are not added. GONE children
				// take no slot, and the next page moves left to fill it.
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}
}
