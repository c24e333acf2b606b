/*
 * Fills a horizontal strip of new-resource images. Each item is one inflated view whose image
 * loads from imgURL, and tapping it opens the action URL in HtmlAppActivity with a fixed details
 * title. The list is held as passed, so a caller that changes it must notify the adapter.
 */
package com.ralsarex.educloud.ah.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsarex.educloud.ah.activity.HtmlAppActivity;
import com.ralsarex.educloud.ah.data.NewResource;
import com.ralsarex.educloud.ah.parent.R;

import java.util.List;

/**
 * 学习页的“新资源”横排：每项一张图，点击打开其 action 地址
 */
public class HorizontalNewResourceListAdapter extends BaseAdapter {
	private Context mContext;
	private List<NewResource> mList;
	private ImageLoader mImageLoader;

	public HorizontalNewResourceListAdapter(Context context, List<NewResource> list, ImageLoader imageLoader) {
		mContext = context;
		mList = list;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public NewResource getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its old click listener until the new one is set below, so the
		// listener is rebound on every call to match the current resource.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_new_resource, parent, false);
		}
		final NewResource res = getItem(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.resource_img);
		// The image loads with the image loader's default options, unlike AppListAdapter, which
		// passes its own.
		mImageLoader.displayImage(res.getImgURL(), img);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HtmlAppActivity.startActivity(mContext, res.getAction(), "详情");
			}
		});
		return convertView;
	}
}
