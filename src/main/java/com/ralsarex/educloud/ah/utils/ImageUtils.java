package com.ralsarex.educloud.ah.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsarex.educloud.ah.parent.R;

/**
 * 图片显示
 */
public class ImageUtils {

	private static DisplayImageOptions sAvatarOptions;

	/** 头像：没有地址或加载失败时显示默认头像 */
	public static void displayAvatar(String url, ImageView imageView) {
		if (sAvatarOptions == null) {
			sAvatarOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_avatar)
					.showImageForEmptyUri(R.drawable.default_avatar)
					.showImageOnFail(R.drawable.default_avatar)
					.cacheInMemory(true).cacheOnDisk(true).build();
		}
		ImageLoader.getInstance().displayImage(url, imageView, sAvatarOptions);
	}
}
