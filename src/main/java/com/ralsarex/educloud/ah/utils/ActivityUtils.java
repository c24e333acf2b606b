/*
 * Starts the system camera with EXTRA_OUTPUT pointing at the application's upload file, so the
 * photo is saved there. The result comes back to the activity's onActivityResult under
 * requestCode, and the caller reads the picture from that same file.
 */
package com.ralsarex.educloud.ah.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsarex.educloud.ah.app.BaseApplication;

/**
 * 启动系统页面
 */
public class ActivityUtils {

	/** 拍照：照片写到 BaseApplication.getUploadImageOutputFile() */
	public static void startTakePhotoActivity(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(BaseApplication.getInstance().getUploadImageOutputFile()));
		activity.startActivityForResult(intent, requestCode);
	}
}
