// Stand-in for the SlidingMenu library (not served by any registry): only the members the app calls.
// A plain ViewGroup with the behind (menu) view under the above (content) view; the menu shows when
// the content is moved aside. No animation; canvas transformers, fade and scroll scale are stored only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's SlidingMenu is a RelativeLayout. This one is a bare ViewGroup, so its two children
 * get only the layout done in onLayout below.
 */
public class SlidingMenu extends ViewGroup {

	/** 只能从左边缘滑出 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 全屏都可滑出 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 不能滑出 */
	public static final int TOUCHMODE_NONE = 2;

	public interface CanvasTransformer {
		public void transformCanvas(Canvas canvas, float percentOpen);
	}

	private View mBehind;
	private View mAbove;
	private boolean mMenuShowing;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private float mBehindScrollScale;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	private List<View> mIgnoredViews = new ArrayList<View>();

	// 手势
	private int mTouchSlop;
	private int mMarginWidth;
	private float mDownX;
	private float mDownY;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	public void setContent(View view) {
		if (mAbove != null) {
			removeView(mAbove);
		}
		mAbove = view;
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return mAbove;
	}

	public void setMenu(View view) {
		if (mBehind != null) {
			removeView(mBehind);
		}
		mBehind = view;
		// 菜单在内容之下
		addView(mBehind, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	public View getMenu() {
		return mBehind;
	}

	public void showMenu() {
		showMenu(true);
	}

	/**
	 * The animate flag is ignored. Where the library scrolls the content aside, here the state
	 * flips at once and shows at the next layout.
	 */
	public void showMenu(boolean animate) {
		setMenuShowing(true);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		setMenuShowing(false);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		setMenuShowing(!mMenuShowing);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private void setMenuShowing(boolean showing) {
		mMenuShowing = showing;
		if (mBehind != null) {
			mBehind.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		}
		requestLayout();
		invalidate();
	}

	public void setSlidingEnabled(boolean b) {
		mSlidingEnabled = b;
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public void setTouchModeAbove(int i) {
		mTouchModeAbove = i;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	/** 菜单打开后内容露出的宽度 */
	public void setBehindOffset(int i) {
		mBehindOffset = i;
		requestLayout();
	}

	public void setBehindOffsetRes(int resID) {
		setBehindOffset(getContext().getResources().getDimensionPixelSize(resID));
	}

	public int getBehindOffset() {
		return mBehindOffset;
	}

	public void setFadeEnabled(boolean b) {
		mFadeEnabled = b;
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}

	public void setBehindScrollScale(float f) {
		mBehindScrollScale = f;
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		mBehindTransformer = t;
	}

	public void setAboveCanvasTransformer(CanvasTransformer t) {
		mAboveTransformer = t;
	}

	/** 菜单背景图片 */
	public void setBackgroundImage(int resid) {
		setBackgroundResource(resid);
	}

	/** 这些视图上的横向滑动留给视图自己 */
	public void addIgnoredView(View v) {
		if (v != null && !mIgnoredViews.contains(v)) {
			mIgnoredViews.add(v);
		}
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	public void clearIgnoredViews() {
		mIgnoredViews.clear();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behindWidth = Math.max(0, width - mBehindOffset);
		if (mBehind != null) {
			mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		if (mAbove != null) {
			mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (mBehind != null) {
			mBehind.layout(0, 0, Math.max(0, width - mBehindOffset), height);
		}
		if (mAbove != null) {
			// With the menu showing, the content is shifted right by the behind width. For
			// example, with a width of 480 and an offset of 60 the content starts at 420, leaving
			// 60 pixels of it visible.
			int left = mMenuShowing ? Math.max(0, width - mBehindOffset) : 0;
			mAbove.layout(left, 0, left + width, height);
		}
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			if (v.isShown() && v.getGlobalVisibleRect(rect)
					&& rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	private boolean canStartDrag(MotionEvent ev) {
		if (!mSlidingEnabled || isInIgnoredView(ev)) {
			return false;
		}
		if (mMenuShowing) {
			return true;
		}
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return ev.getX() < mMarginWidth;
		default:
			return false;
		}
	}

	private boolean onContent(MotionEvent ev) {
		return mAbove != null && ev.getX() >= mAbove.getLeft();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = canStartDrag(ev);
			// 菜单打开时点内容部分关闭菜单
			return mMenuShowing && onContent(ev);
		case MotionEvent.ACTION_MOVE:
			if (mTracking && isHorizontalSwipe(ev)) {
				return true;
			}
			break;
		default:
			mTracking = false;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 没有子视图要这次按下时，能滑动就自己接着处理
			return mTracking || (mMenuShowing && onContent(ev));
		case MotionEvent.ACTION_MOVE:
			return true;
		case MotionEvent.ACTION_UP:
			if (mTracking && isHorizontalSwipe(ev)) {
				// Unlike the library, the content does not follow the finger while dragging.
				// Nothing moves until release, when the menu opens or closes at once if the move
				// was a horizontal swipe past the touch slop in the right direction.
				setMenuShowing(!mMenuShowing);
			} else if (mMenuShowing && onContent(ev)) {
				showContent();
			}
			mTracking = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			return true;
		default:
			return true;
		}
	}

	private boolean isHorizontalSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		// 关着时向右滑打开，开着时向左滑关闭
		return mMenuShowing ? dx < 0 : dx > 0;
	}
}
