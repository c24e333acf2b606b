/*
 * Generic list adapter base that wraps the given list, or a new empty one for null, and answers
 * count, item and id from it; subclasses supply getView.
 */
package com.ralsarex.educloud.ah.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 列表适配器基类：持有数据列表（传入 null 时新建空列表），子类实现 getView
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<T> mObjects;

	public ArrayAdapter(Context context, List<T> objects) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mObjects = objects == null ? new ArrayList<T>() : objects;
	}

	/**
	 * Neither clear nor addAll calls notifyDataSetChanged, so callers must call it themselves
	 * after changing the data.
	 */
	public void clear() {
		mObjects.clear();
	}

	public void addAll(Collection<? extends T> items) {
		mObjects.addAll(items);
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when items are inserted or removed.
		return position;
	}
}
