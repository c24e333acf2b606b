/*
 * Shrinks a local picture for upload. handleLocalBitmapFile first reads only the picture's size,
 * then picks a power-of-two sample so the longest side is MAX_SIDE or less. It decodes at that
 * sample and hands the bitmap to writeImageFile, which saves it as JPEG. Every failure leads back
 * to the original path, so callers always receive a path they can use.
 */
package com.ralsarex.educloud.ah.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地图片处理
 */
public class BitmapUtils {

	/** 上传图片的最长边 */
	private static final int MAX_SIDE = 1280;

	/**
	 * 把一张本地图片缩到最长边不超过 MAX_SIDE，写成 dir 下的 .jpg 并返回其路径；不能解码时返回原路径
	 */
	public static String handleLocalBitmapFile(String path, String dir) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return path;
		}
		int sample = 1;
		// Doubles the sample until the longest side fits: for a 4000x3000 photo the longest side
		// goes 4000, 2000, then 1000 at sample 4.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return path;
		}
		String out = new File(dir, "tmp_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
		return writeImageFile(out, bitmap) ? out : path;
	}

	/** 把 bitmap 以 JPEG 写到 path */
	public static boolean writeImageFile(String path, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Returns false both when compress fails and when the file cannot be opened; the
			// stream is closed in either case.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
