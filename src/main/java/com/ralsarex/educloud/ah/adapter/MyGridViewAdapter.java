/*
 * Shows group members in a grid, each cell holding an avatar loaded through
 * ImageUtils.displayAvatar and the member's name. setIMFriendsDatas swaps in a new list and
 * refreshes the grid; until it is called the grid is empty.
 */
package com.ralsarex.educloud.ah.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.widget.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 群成员网格：每格一个头像和名字
 */
public class MyGridViewAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Starts as an empty list, so getCount is 0 before any data arrives.
	 */
	private List<ClazzWorkContact> datas = new ArrayList<ClazzWorkContact>();

	public MyGridViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setIMFriendsDatas(List<ClazzWorkContact> datas) {
		// The list is kept by reference, not copied, so later edits by the caller appear on the
		// next refresh.
		this.datas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public ClazzWorkContact getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are recycled, so the name and avatar are both rebound each time and a cell never
		// shows a previous member.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_member_grid_item, parent, false);
		}
		ClazzWorkContact item = getItem(position);
		((TextView) convertView.findViewById(R.id.member_name)).setText(item.name);
		ImageUtils.displayAvatar(item.avatar_url,
				(CircularImage) convertView.findViewById(R.id.member_avatar));
		return convertView;
	}
}
