/*
 * Feeds the emoji panel grid. Each cell is a bare ImageView, sized as a square from getFaceSize,
 * that shows one Face's image with its text as the content description. Subclasses change only the
 * cell size.
 */
package com.ralsarex.educloud.ah.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FaceUtils.Face;

import java.util.List;

/**
 * 表情板的系统表情：每格一张表情图
 */
public class FaceListAdapter extends BaseAdapter {

	protected final Activity mActivity;
	private final List<Face> mFaces;

	public FaceListAdapter(Activity activity, List<Face> faces) {
		mActivity = activity;
		mFaces = faces;
	}

	@Override
	public int getCount() {
		return mFaces.size();
	}

	@Override
	public Face getItem(int position) {
		return mFaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 一格的边长 */
	protected int getFaceSize() {
		return mActivity.getResources().getDimensionPixelSize(R.dimen.chat_face_size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused directly as an ImageView and keeps its size; only the image
		// and description are reset.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(mActivity);
			// getFaceSize is read only when a cell is first made, and an override applies to every
			// new cell.
			image.setLayoutParams(new AbsListView.LayoutParams(getFaceSize(), getFaceSize()));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		image.setImageResource(getItem(position).imageId);
		// The face's text becomes its label for accessibility services.
		image.setContentDescription(getItem(position).text);
		return image;
	}
}
