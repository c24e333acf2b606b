/*
 * A ListView whose adapter may also implement PinnedHeaderAdapter to get a section title pinned
 * over the top rows. The header lives in a PinnedHeader that is measured with the list, configured
 * after each layout and drawn after the rows. Row positions go to the adapter unchanged.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 按字母分段的列表：顶部钉住当前段的字母标题，下一段到来时把它推上去。位置是列表中的行号。
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * The adapter gives the header state for a row and fills the header view for that row before
	 * it is shown.
	 */
	public interface PinnedHeaderAdapter {
		/** 0 不显示，1 显示，2 被下一段推上去 */
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private final PinnedHeader mHeader = new PinnedHeader(this);
	private PinnedHeaderAdapter mAdapter;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIsNeedTopFlag(boolean isNeedTopFlag) {
		mHeader.isNeedTopFlag = isNeedTopFlag;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that lacks this interface turns the header off.
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChild(mHeader.view, widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mHeader.layout();
		// Only layout passes refresh the header from inside this class; configureHeaderView is
		// public so that other callers can refresh it too.
		configureHeaderView(getFirstVisiblePosition());
	}

	public void configureHeaderView(int position) {
		if (mAdapter != null) {
			// List rows map one-to-one onto adapter positions, so the same number is passed twice.
			mHeader.configure(mAdapter, position, position, getChildAt(0));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeader.visible) {
			drawChild(canvas, mHeader.view, getDrawingTime());
		}
	}
}
