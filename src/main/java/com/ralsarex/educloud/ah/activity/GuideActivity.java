/*
 * Shows three full-screen guide images in a swipeable gallery with a row of dot indicators, and
 * closes with RESULT_OK when the user presses right on the last image. The adapter builds each
 * image view and, while doing so, posts that view's position to a Handler, which moves the
 * highlighted dot. changePointView keeps the highlighted index in pointPosition so it can reset
 * the previous dot. The dot count and the adapter count both come from the same image array, so
 * they always match.
 */
package com.ralsarex.educloud.ah.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.widget.GuideScrollLayout;
import com.ralsarex.educloud.ah.widget.MyGuideGallery;

public class GuideActivity extends Activity {

	String from = "";
	/**
	 * Stores the from tag as the "from" extra, which onCreate reads back into the from field.
	 */
	public static void start(Context mContext, String from){
		Intent intent = new Intent(mContext, GuideActivity.class);
		intent.putExtra("from", from);
		mContext.startActivity(intent);
	}

	private MyGuideGallery imageGallery;
	private LinearLayout pointLinear;
	/**
	 * The order here is the order the pages appear, and both the adapter and the dot row take
	 * their length from this array.
	 */
	private static int[] GUIDES_IMAGE = { R.drawable.guide1, R.drawable.guide2,
			R.drawable.guide3 };
	private ImageView[] imgs;
	private int count;
	private int currentItem;
	private Button startBtn;

	private GuideScrollLayout mScrollLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);
		
		from = getIntent().getStringExtra("from");

		imageGallery = (MyGuideGallery) findViewById(R.id.guide_gallery);
		imageGallery.setAdapter(new ImageAdapter());

		pointLinear = (LinearLayout) findViewById(R.id.guide_point_linear);
		// Alpha 0 makes the dot row's background fully transparent.
		pointLinear.setBackgroundColor(Color.argb(00, 135, 135, 152));

		// Adds one dot per guide image, and only the first starts highlighted, matching
		// pointPosition's initial 0.
		for (int i = 0; i < GUIDES_IMAGE.length; i++) {
			ImageView pointView = new ImageView(this);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.feature_point_cur);
			} else {
				pointView.setBackgroundResource(R.drawable.feature_point);
			}
			pointLinear.addView(pointView);
		}		
		imageGallery.SetOnChangeListener(new MyGuideGallery.GuideChangeListener() {
			
			@Override
			public void OnViewChange(int keyCode, int position, int totalN) {
				
				// Only a right key on the final page (index totalN-1, for example 2 of 3) ends the
				// guide; other keys and pages are ignored here.
				if(position == (totalN-1) ){
					if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
						doFinish();
					}
				}
			}
			
			@Override
			public void doWhenFinish() {
			}
		});
	}
	
	private int pointPosition = 0;

	/**
	 * Takes page positions from getView as msg.what. It is created with the activity, so dot
	 * updates run on that thread's looper.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			changePointView(msg.what);
		}
	};

	public void changePointView(int cur) {
		ImageView pointView, curPointView;
		pointView = (ImageView) pointLinear.getChildAt(pointPosition);
		curPointView = (ImageView) pointLinear.getChildAt(cur);
		// If either index has no child dot, nothing changes and pointPosition keeps its old value.
		if (pointView != null && curPointView != null) {
			pointView.setBackgroundResource(R.drawable.feature_point);
			curPointView.setBackgroundResource(R.drawable.feature_point_cur);
			pointPosition = cur;
		}
	}

	/**
	 * Does not call super, so back does not close this screen; it only finishes
	 * SplashActivity.instance when that exists and is not already finishing.
	 */
	@Override
	public void onBackPressed() {
		if (SplashActivity.instance != null && !SplashActivity.instance.isFinishing()) {
			SplashActivity.instance.finish();
		}
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return GUIDES_IMAGE.length;
		}

		@Override
		public Object getItem(int position) {
			return GUIDES_IMAGE[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new ImageView on every call and never reuses convertView.
			ImageView imageView = new ImageView(getBaseContext());
			imageView.setImageResource(GUIDES_IMAGE[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			// Treats the position being built as the current page, so the highlighted dot follows
			// whichever position was built most recently.
			mHandler.sendEmptyMessage(position);
			return imageView;
		}
	}
	
	private void doFinish(){
		// RESULT_OK lets a caller that started this screen for a result tell a completed guide
		// apart from other exits.
		setResult(RESULT_OK);
		finish();
	}

}
