/*
 * onDraw turns the drawable into a bitmap and scales it to cover a square the size of the shorter
 * padded side. It then paints a circle through a BitmapShader positioned by mMatrix. getBitmap
 * uses a BitmapDrawable's own bitmap; any other drawable is rendered once and the result is reused
 * until another drawable is shown.
 */
package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its picture cropped to a circle: the largest circle that fits inside the
 * padding, filled with the picture scaled to cover it and centred.
 */
public class CircularImage extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	/** Bitmap made from a drawable that is not a BitmapDrawable, kept until the drawable changes. */
	private Drawable mCachedDrawable;
	private Bitmap mCachedBitmap;

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn before layout or when there is no picture.
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		float size = Math.min(width, height);
		Bitmap bitmap = getBitmap(drawable, (int) size);
		if (bitmap == null) {
			// A BitmapDrawable with no bitmap falls back to plain ImageView drawing.
			super.onDraw(canvas);
			return;
		}
		// The larger ratio makes the picture cover the circle. For size 100 and a 200x100 bitmap
		// the scale is 1, and after centring the extra width is cropped equally on both sides.
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
				cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2f, mPaint);
	}

	private Bitmap getBitmap(Drawable drawable, int size) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		if (drawable == mCachedDrawable && mCachedBitmap != null) {
			return mCachedBitmap;
		}
		// Drawables without an intrinsic size, such as colours, report -1 and are rendered at the
		// circle size instead.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		mCachedDrawable = drawable;
		mCachedBitmap = bitmap;
		return bitmap;
	}
}
