/*
 * Previews a photo that was just taken. "Done" returns the same Uri as RESULT_OK data and
 * finishes. The back button finishes without setting a result, so the caller sees a cancel.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;

/**
 * 拍好的照片：看一眼，“完成”把它（data 的 Uri）交回，返回键放弃
 */
public class BrowseImageActivity extends BaseActivity {

	public static Intent getEditIntent(Context context, Uri uri) {
		Intent in = new Intent(context, BrowseImageActivity.class);
		in.setData(uri);
		return in;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_image_view);
		// Kept final so the preview and the done listener both use the same Uri.
		final Uri uri = getIntent().getData();
		((TextView) findViewById(R.id.title)).setText(R.string.space_image);
		((ImageView) findViewById(R.id.big_image)).setImageURI(uri);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The layout's "set" button is reused as the done button and is made visible here.
		Button done = (Button) findViewById(R.id.set);
		done.setVisibility(View.VISIBLE);
		done.setText(R.string.space_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().setData(uri));
				finish();
			}
		});
	}
}
