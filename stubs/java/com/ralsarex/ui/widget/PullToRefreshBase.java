// Stand-in for the maker's UI library (com.ralsarex.ui, not served by any registry): the pull-to-refresh base,
// with only the members the app calls. A pull down at the top or up at the bottom calls the listener.
package com.ralsarex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		/** Old name of PULL_FROM_START. */
		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;
		/** Old name of PULL_FROM_END. */
		public static final Mode PULL_UP_TO_REFRESH = PULL_FROM_END;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mListener;
	private OnRefreshListener2<T> mListener2;
	private float mDownY = -1;
	private final int mPullDistance;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content shows its first item from its top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the content shows its last item. */
	protected abstract boolean isReadyForPullEnd();

	/** Shows or hides the "refreshing" indicator. */
	protected void onRefreshingChanged(boolean refreshing) {
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final Mode getMode() {
		return mMode;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
		mListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener2 = listener;
		mListener = null;
	}

	/** Shows the indicator and calls the listener as a pull down would. */
	public final void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * In this stub, doScroll is ignored. In the pull-to-refresh library, it decides whether the
	 * header scrolls into view for the refresh.
	 */
	public final void setRefreshing(boolean doScroll) {
		if (!mRefreshing) {
			startRefresh(true);
		}
	}

	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			onRefreshingChanged(false);
		}
	}

	private void startRefresh(boolean fromStart) {
		mRefreshing = true;
		onRefreshingChanged(true);
		if (mListener != null) {
			mListener.onRefresh(this);
		} else if (mListener2 != null) {
			if (fromStart) {
				mListener2.onPullDownToRefresh(this);
			} else {
				mListener2.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return pulled(ev.getY());
		default:
			mDownY = -1;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			pulled(ev.getY());
			return true;
		default:
			mDownY = -1;
			return true;
		}
	}

	/** Starts a refresh once the finger has moved far enough toward an end that the content has reached. */
	private boolean pulled(float y) {
		// This stub starts the refresh during the move, once the finger has gone three touch
		// slops, and draws nothing that follows the finger. The library moves its header with the
		// pull and refreshes only on release, after a pull past the header's size.
		if (mDownY < 0 || mRefreshing) {
			return false;
		}
		float dy = y - mDownY;
		if (dy > mPullDistance && mMode.allowsStart() && isReadyForPullStart()) {
			mDownY = -1;
			startRefresh(true);
			return true;
		}
		if (-dy > mPullDistance && mMode.allowsEnd() && isReadyForPullEnd()) {
			mDownY = -1;
			startRefresh(false);
			return true;
		}
		return false;
	}
}
