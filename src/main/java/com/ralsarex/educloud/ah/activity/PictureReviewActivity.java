/*
 * Previews locally chosen pictures one at a time and lets the user delete the one shown. After a
 * delete it stays on the same index, or moves to the new last one, and it closes once the list is
 * empty. finish is overridden so that every exit hands the remaining paths back as the result.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.parent.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 已选图片的预览：extras "res"（本地路径）和 "position"；“删除”去掉这一张，离开时把剩下的 "res" 交回
 */
public class PictureReviewActivity extends BaseActivity {

	private ArrayList<String> mPics;
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_image_view);
		mPics = getIntent().getStringArrayListExtra("res");
		mPosition = getIntent().getIntExtra("position", 0);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button delete = (Button) findViewById(R.id.set);
		delete.setVisibility(View.VISIBLE);
		delete.setText(R.string.space_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index stays put after a removal, so the next picture slides into view.
				// Example: deleting index 2 of 3 leaves 2 items, and the index is clamped to 1.
				mPics.remove(mPosition);
				if (mPics.isEmpty()) {
					finish();
					return;
				}
				mPosition = Math.min(mPosition, mPics.size() - 1);
				show();
			}
		});
		show();
	}

	private void show() {
		((TextView) findViewById(R.id.title)).setText((mPosition + 1) + "/" + mPics.size());
		((ImageView) findViewById(R.id.big_image)).setImageURI(Uri.fromFile(new File(mPics.get(mPosition))));
	}

	@Override
	public void finish() {
		// Setting the result inside finish covers both the back button and the exit after the last
		// picture is deleted. It runs before super.finish so that the result is delivered.
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("res", mPics));
		super.finish();
	}
}
