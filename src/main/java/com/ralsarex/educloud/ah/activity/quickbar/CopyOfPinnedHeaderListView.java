package com.ralsarex.educloud.ah.activity.quickbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralsarex.educloud.ah.parent.R;

/**
 * 分组通讯录列表：第 1 组（按字母分段的家长）滚动时，顶部钉住当前字母的标题，
 * 下一段到来时把它推上去。适配器收到的位置是第 1 组内的子项位置。
 */
public class CopyOfPinnedHeaderListView extends ExpandableListView {

	public interface PinnedHeaderAdapter {
		/** 0 不显示，1 显示，2 被下一段推上去 */
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	/** 带字母的分组 */
	private static final int LETTER_GROUP = 1;

	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private PinnedHeaderAdapter mAdapter;
	/** 列表在最顶端（第一行完全露出）时是否也显示钉住的标题 */
	private boolean isNeedTopFlag = true;

	public CopyOfPinnedHeaderListView(Context context) {
		super(context);
		init(context);
	}

	public CopyOfPinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CopyOfPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.contacts_pinned_header, this, false);
	}

	public void setIsNeedTopFlag(boolean isNeedTopFlag) {
		this.isNeedTopFlag = isNeedTopFlag;
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		mHeaderViewWidth = mHeaderView.getMeasuredWidth();
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
		configureHeaderView(getFirstVisiblePosition());
	}

	/** 第 1 组内的子项位置；不在第 1 组的子项上时为 -1 */
	private int letterPosition(int flatPosition) {
		long packed = getExpandableListPosition(flatPosition);
		if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
			return -1;
		}
		return getPackedPositionGroup(packed) == LETTER_GROUP ? getPackedPositionChild(packed) : -1;
	}

	public void configureHeaderView(int position) {
		if (mAdapter == null) {
			return;
		}
		View first = getChildAt(0);
		boolean atTop = position == 0 && (first == null || first.getTop() >= 0);
		int childPosition = letterPosition(position);
		int state = childPosition < 0 || atTop && !isNeedTopFlag ? 0
				: mAdapter.getPinnedHeaderState(childPosition);
		switch (state) {
		case 1:
			mAdapter.configurePinnedHeader(mHeaderView, childPosition);
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case 2:
			int bottom = first == null ? mHeaderViewHeight : first.getBottom();
			int y = bottom < mHeaderViewHeight ? bottom - mHeaderViewHeight : 0;
			mAdapter.configurePinnedHeader(mHeaderView, childPosition);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		default:
			mHeaderViewVisible = false;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
