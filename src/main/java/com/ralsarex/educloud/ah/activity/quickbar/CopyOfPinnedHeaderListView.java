/*
 * An ExpandableListView version of PinnedHeaderListView that uses the same PinnedHeader helper. It
 * measures the header with the list, re-checks it after each layout for the first visible row, and
 * draws it over the children. Before the adapter is asked, the flat row is turned into a child
 * index inside group 1; rows anywhere else hide the header.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 分组通讯录列表：第 1 组（按字母分段的家长）滚动时，顶部钉住当前字母的标题，
 * 下一段到来时把它推上去。适配器收到的位置是第 1 组内的子项位置。
 */
public class CopyOfPinnedHeaderListView extends ExpandableListView {

	/** 位置是第 1 组内的子项位置 */
	public interface PinnedHeaderAdapter extends PinnedHeaderListView.PinnedHeaderAdapter {
	}

	/** 带字母的分组 */
	private static final int LETTER_GROUP = 1;

	private final PinnedHeader mHeader = new PinnedHeader(this);
	private PinnedHeaderAdapter mAdapter;

	public CopyOfPinnedHeaderListView(Context context) {
		super(context);
	}

	public CopyOfPinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CopyOfPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIsNeedTopFlag(boolean isNeedTopFlag) {
		mHeader.isNeedTopFlag = isNeedTopFlag;
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter without the interface turns the header off, and configureHeaderView then does
		// nothing.
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The header is not a child view, so it is measured by hand on every pass; its layout and
		// drawing use that size.
		measureChild(mHeader.view, widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mHeader.layout();
		configureHeaderView(getFirstVisiblePosition());
	}

	/** 第 1 组内的子项位置；不在第 1 组的子项上时为 -1 */
	private int letterPosition(int flatPosition) {
		// Example: flat row 5 that is child 3 of group 1 returns 3, while a group row or a child
		// of group 0 returns -1.
		long packed = getExpandableListPosition(flatPosition);
		if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
			return -1;
		}
		return getPackedPositionGroup(packed) == LETTER_GROUP ? getPackedPositionChild(packed) : -1;
	}

	/**
	 * onLayout passes the first visible flat position. The child at index 0 is used as that row's
	 * view to work out the push-up offset.
	 */
	public void configureHeaderView(int position) {
		if (mAdapter != null) {
			mHeader.configure(mAdapter, position, letterPosition(position), getChildAt(0));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeader.visible) {
			// Drawn after the children so that it sits on top of them.
			drawChild(canvas, mHeader.view, getDrawingTime());
		}
	}
}
