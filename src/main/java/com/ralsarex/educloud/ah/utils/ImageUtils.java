/*
 * Shows avatars and web pictures through Universal Image Loader, and copies a content URI to a
 * file. Each kind of picture has a DisplayImageOptions built on first use and shared by every
 * later call. All avatar variants go through the two-argument displayAvatar, which clears any
 * colour filter before loading, so the gray variant must set its filter after that call.
 */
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
		// List rows reuse ImageViews, so without this a gray filter set for an earlier contact
		// would stay on this avatar.
		imageView.clearColorFilter();
		ImageLoader.getInstance().displayImage(url, imageView, sAvatarOptions);
	}

	private static DisplayImageOptions sWebOptions;

	/** 网络图片（内存和磁盘缓存） */
	public static void displayWebImage(String url, ImageView imageView) {
		if (sWebOptions == null) {
			sWebOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		}
		ImageLoader.getInstance().displayImage(url, imageView, sWebOptions);
	}

	private static DisplayImageOptions sPlaceholderOptions;

	/** 大图：加载中或失败时显示占位图 */
	public static void displayWebImageWithPlaceholder(String url, ImageView imageView) {
		if (sPlaceholderOptions == null) {
			sPlaceholderOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ceshitu)
					.showImageOnFail(R.drawable.ceshitu)
					.cacheInMemory(true).cacheOnDisk(true).build();
		}
		ImageLoader.getInstance().displayImage(url, imageView, sPlaceholderOptions);
	}

	/** 把 uri 指向的图片存到 filePath */
	public static void savePictoFile(android.net.Uri uri, String filePath) throws java.io.IOException {
		// Once the copy starts, both streams are closed in finally, even when a read or write
		// throws; the IOException still reaches the caller.
		java.io.InputStream in = com.ralsarex.educloud.ah.app.BaseApplication.getInstance().getContentResolver().openInputStream(uri);
		java.io.OutputStream out = new java.io.FileOutputStream(filePath);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** 头像；gray 时灰显（还没有使用客户端的联系人） */
	public static void displayAvatar(String url, ImageView imageView, boolean gray, android.content.Context context) {
		displayAvatar(url, imageView);
		android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
		// Saturation 0 renders the avatar in grays. 1 leaves the colours unchanged, but a filter
		// is still installed.
		matrix.setSaturation(gray ? 0 : 1);
		imageView.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
	}

	/** 头像；userType（1 家长，2 老师）的默认头像相同 */
	public static void displayAvatar(String url, ImageView imageView, int userType) {
		displayAvatar(url, imageView);
	}
}
