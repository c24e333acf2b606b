/*
 * Shows a full-screen pager over a list of network pictures, starting at a given index. Each page
 * is a new ImageView filled by the inherited imageLoader and is removed again when the pager drops
 * it. A page-change listener keeps the title at the 1-based position over the total.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.data.PicItem;
import com.ralsarex.educloud.ah.parent.R;

import java.util.ArrayList;

/**
 * 大图浏览：左右翻看一组网络图片，标题是“第几张/共几张”
 */
public class PicPagerActivity extends BaseActivity {

	private static final String PICS = "pics";
	private static final String POSITION = "position";

	/**
	 * pics must not be null, because onCreate calls size() on it without a check.
	 */
	public static Intent getIntent(Context context, ArrayList<PicItem> pics, int position) {
		Intent in = new Intent(context, PicPagerActivity.class);
		in.putExtra(PICS, pics);
		in.putExtra(POSITION, position);
		return in;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_pager);
		final ArrayList<PicItem> pics = (ArrayList<PicItem>) getIntent().getSerializableExtra(PICS);
		final TextView title = (TextView) findViewById(R.id.title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.pic_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pics.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page object returned by instantiateItem is the ImageView itself, so an
				// identity comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Views are not recycled: each page is built when needed and taken out in
				// destroyItem.
				ImageView image = new ImageView(PicPagerActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageLoader.displayImage(pics.get(position).url, image, defaultOptionsPhoto);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The title is 1-based; for example, position 2 in a list of 5 shows 3/5.
				title.setText((position + 1) + "/" + pics.size());
			}
		});
		int position = getIntent().getIntExtra(POSITION, 0);
		// Selecting index 0 does not fire onPageSelected, because the pager already starts there.
		// The title is therefore set directly on the next line; for example, position 0 of 4 shows
		// 1/4.
		pager.setCurrentItem(position);
		title.setText((position + 1) + "/" + pics.size());
	}
}
