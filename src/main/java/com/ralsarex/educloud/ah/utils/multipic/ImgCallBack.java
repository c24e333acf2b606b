/*
 * Callback that receives an ImageView together with the Bitmap loaded for it.
 */
package com.ralsarex.educloud.ah.utils.multipic;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 拍照上传多图加载回掉函数
 * 
 */
public interface ImgCallBack {
	public void resultImgCall(ImageView view, Bitmap bmp);
}
