/*
 * Draws a vertical index of "#" plus A to Z in equal cells over the view's height. A touch or drag
 * maps its y coordinate to a cell, highlights that cell and reports the letter to the listener.
 * setPosition and setPositionByLetter move the highlight without a callback. While the bar is
 * touched, the enclosing ViewPager is told not to intercept the gesture.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsarex.educloud.ah.widget.MyViewPager;

/**
 * 通讯录右侧的字母索引条：按下或滑过一个字母时回调 OnLetterClickListener，当前字母高亮。
 */
public class QuickAlphabeticBar extends View {

	public interface OnLetterClickListener {
		void onItemClick(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnLetterClickListener listener;
	private MyViewPager viewPager;
	/** 高亮的字母，-1 为无 */
	private int position = -1;

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 所在的 ViewPager：按住索引条时不让它翻页 */
	public void setViewPager(MyViewPager pager) {
		this.viewPager = pager;
	}

	public void setOnItemClickListener(OnLetterClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Redraws only when the value changes; -1 clears the highlight.
	 */
	public void setPosition(int position) {
		if (this.position != position) {
			this.position = position;
			invalidate();
		}
	}

	/**
	 * An unknown or null letter gives -1 and clears the highlight.
	 */
	public void setPositionByLetter(String letter) {
		int index = -1;
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equals(letter)) {
				index = i;
			}
		}
		setPosition(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a 540px-tall bar gives 20px cells. The text is 16px unless the width is
		// smaller, and each baseline sits 4px above its cell's bottom.
		float cell = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == position ? 0xff1874CD : Color.DKGRAY);
			paint.setFakeBoldText(i == position);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (viewPager != null) {
				// Sets the pager's no-intercept flag, so a vertical drag along the bar is not
				// turned into a page swipe.
				viewPager.requestDisallowInterceptTouchEvent(true);
			}
			// Uses the same cell mapping as drawing: y 45 in a 540px bar gives index 2, the letter
			// B.
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			if (index >= 0 && index < LETTERS.length
					&& (action == MotionEvent.ACTION_DOWN || index != position)) {
				setPosition(index);
				if (listener != null) {
					listener.onItemClick(LETTERS[index]);
				}
			}
			// Down and move are consumed so the bar keeps getting the rest of the gesture. Up and
			// cancel fall through to the default handling, and the highlight stays.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
