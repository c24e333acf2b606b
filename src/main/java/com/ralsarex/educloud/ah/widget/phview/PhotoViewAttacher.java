package com.ralsarex.educloud.ah.widget.phview;

/** 可缩放图片的监听器类型（IPhotoView 用到的）；没有谁实现或调用 IPhotoView，所以它们还没有回调方法 */
public class PhotoViewAttacher {

	/** 图片的矩阵变了（平移、缩放） */
	public static interface OnMatrixChangedListener {
	}

	/** 点了图片 */
	public static interface OnPhotoTapListener {
	}

	/** 点了视图 */
	public static interface OnViewTapListener {
	}
}
