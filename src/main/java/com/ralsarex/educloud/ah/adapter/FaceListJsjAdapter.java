/*
 * Same face grid as FaceListAdapter, but with larger cells.
 */
package com.ralsarex.educloud.ah.adapter;

import android.app.Activity;

import com.ralsarex.educloud.ah.utils.FaceUtils.Face;

import java.util.List;

/**
 * 表情板的 JSJ 表情：比系统表情大一些
 */
public class FaceListJsjAdapter extends FaceListAdapter {

	public FaceListJsjAdapter(Activity activity, List<Face> faces) {
		super(activity, faces);
	}

	@Override
	protected int getFaceSize() {
		// Adds a fixed 40 pixels to the base size, so a 60 px base gives 100 px cells.
		return super.getFaceSize() + 40;
	}
}
