/*
 * Full-screen viewer built in code without a layout: a black, fit-centre ImageView that loads the
 * Uri from the intent data and closes on any tap.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.utils.ImageUtils;

/**
 * 全屏查看一张图片，点一下关闭
 */
public class BigImageActivity extends BaseActivity {

	/**
	 * The image address travels as the intent data rather than as an extra; onCreate reads it back
	 * with getData().
	 */
	public static Intent getViewIntent(Context context, Uri uri) {
		Intent intent = new Intent(context, BigImageActivity.class);
		intent.setData(uri);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(image);
		// With no data the screen stays black but can still be tapped closed.
		if (getIntent().getData() != null) {
			ImageUtils.displayWebImage(getIntent().getData().toString(), image);
		}
	}
}
