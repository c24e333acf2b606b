/*
 * Shows every adapter item in one horizontal LinearLayout inside the scroll view. A
 * DataSetObserver rebuilds the row whenever the adapter reports a change, and setAdapter moves
 * that observer from the old adapter to the new one.
 */
package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向列表：适配器的每一项排成一行，可左右滚动；数据变化时重建各项
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Unregistering stops the old adapter from rebuilding this row after it has been
			// replaced.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	private void fill() {
		mRow.removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// No convertView is passed, so every rebuild inflates fresh views for all items, with
			// no recycling.
			mRow.addView(mAdapter.getView(i, null, mRow));
		}
	}
}
