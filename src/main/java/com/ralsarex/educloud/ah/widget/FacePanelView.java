/*
 * A grid of faces whose adapter must hold FaceUtils.Face items. setOnFaceClickListener installs an
 * item-click listener that casts the clicked item and passes it on.
 */
package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralsarex.educloud.ah.utils.FaceUtils;

/**
 * 表情板：一格一个表情，点一格把它的 Face 交给 OnFaceClickListener
 */
public class FacePanelView extends GridView {

	public interface OnFaceClickListener {
		void onFaceClick(FaceUtils.Face face);
	}

	public FacePanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFaceClickListener(final OnFaceClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each call replaces the previous listener; passing null leaves clicks doing
				// nothing.
				if (listener != null) {
					listener.onFaceClick((FaceUtils.Face) parent.getItemAtPosition(position));
				}
			}
		});
	}
}
