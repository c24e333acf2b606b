package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery for the first-run guide pages. Each swipe or left/right key moves exactly one page, and
 * the listener hears about it.
 */
@SuppressWarnings("deprecation")
public class MyGuideGallery extends Gallery {

	/**
	 * Told of every page move, with the page the user was on when it started.
	 */
	public interface GuideChangeListener {
		/**
		 * @param keyCode KeyEvent.KEYCODE_DPAD_RIGHT for the next page, KEYCODE_DPAD_LEFT for the
		 *            previous one
		 * @param pos the page shown before the move (at the last page with KEYCODE_DPAD_RIGHT the
		 *            user went past the end)
		 * @param total the number of pages
		 */
		void OnViewChange(int keyCode, int pos, int total);

		/** The user went past the last page; called after OnViewChange. */
		void doWhenFinish();
	}

	private GuideChangeListener mChangeListener;

	public MyGuideGallery(Context context) {
		super(context);
	}

	public MyGuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void SetOnChangeListener(GuideChangeListener listener) {
		mChangeListener = listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A finger moving to the right brings the previous page, to the left the next one.
		int keyCode;
		if (e1 != null && e2 != null) {
			keyCode = e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT
					: KeyEvent.KEYCODE_DPAD_RIGHT;
		} else {
			keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT
					: KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		movePage(keyCode);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			movePage(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void movePage(int keyCode) {
		int pos = getSelectedItemPosition();
		int total = getCount();
		int target = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? pos + 1 : pos - 1;
		if (target >= 0 && target < total) {
			// Gallery's key handling scrolls to the page only when it is already partly in view
			// (during a swipe); pages as wide as the gallery are otherwise not laid out, so jump.
			if (getChildAt(target - getFirstVisiblePosition()) != null) {
				super.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			} else {
				setSelection(target, false);
			}
		}
		if (mChangeListener != null) {
			mChangeListener.OnViewChange(keyCode, pos, total);
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pos == total - 1) {
				mChangeListener.doWhenFinish();
			}
		}
	}
}
