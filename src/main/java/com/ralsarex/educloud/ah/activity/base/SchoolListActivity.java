/*
 * Adds a pull-to-refresh list, an empty-state text view and a progress container to the title-bar
 * activity. All three are found by fixed ids whenever the content changes. The show methods switch
 * each view between VISIBLE and GONE, and callers combine them to switch between loading, list and
 * empty states.
 */
package com.ralsarex.educloud.ah.activity.base;

import android.view.View;
import android.widget.TextView;

import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.ui.widget.PullToRefreshListView;

/**
 * 列表基类
 */
public class SchoolListActivity extends SchoolActivity {
	
	/** 列表控件*/
	protected PullToRefreshListView mList;
	
	/** 空数据界面*/
	protected TextView mEmpty;
	
	/** 进度条*/
	protected View mProgressBar;
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		// onContentChanged runs after setContentView, so the three views can be found here. The
		// layout must use android.R.id.empty and the two base ids, or these fields stay null.
		mEmpty = (TextView)findViewById(android.R.id.empty);
		mList = (PullToRefreshListView)findViewById(R.id.base_pull_list);
		mProgressBar = findViewById(R.id.progress_container);
	}
	
	public PullToRefreshListView getList() {
		return mList;
	}
	
	public void setEmpty(int resId) {
		// Needs the layout to hold the empty view.
		mEmpty.setText(resId);
	}
	
	/**
	 * 改变进度条显示状态
	 * @param show true=显示进度条，false=隐藏进度条
	 */
	public void showProgressBar(boolean show) {
		mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showList(boolean show) {
		mList.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showEmpty(boolean show) {
		mEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
