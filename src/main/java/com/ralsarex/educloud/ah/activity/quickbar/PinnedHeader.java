/*
 * Holds the inflated pinned-header view and decides, for the first visible row, whether it is
 * hidden, pinned at the top, or pushed up by the next section. Both list classes own one. Each
 * measures it in onMeasure, calls layout and then configure from onLayout, and draws it only while
 * visible is true.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsarex.educloud.ah.parent.R;

/**
 * 两种通讯录列表共用的钉住的字母标题：列表量好它、画它，这里决定它显示在哪里。
 */
final class PinnedHeader {

	final View view;
	boolean visible;
	/** 列表在最顶端（第一行完全露出）时是否也显示钉住的标题 */
	boolean isNeedTopFlag = true;

	PinnedHeader(ViewGroup list) {
		// The list is passed only for layout params; attachToRoot false keeps the header out of
		// the list's children.
		view = LayoutInflater.from(list.getContext()).inflate(R.layout.contacts_pinned_header, list, false);
	}

	void layout() {
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/**
	 * position 是列表的第一个可见行，first 是它的视图；adapterPosition 是适配器里对应的位置，小于 0 时不显示标题
	 */
	void configure(PinnedHeaderListView.PinnedHeaderAdapter adapter, int position, int adapterPosition, View first) {
		// With isNeedTopFlag false, a first row at top 0 hides the header, and once it scrolls to
		// top -3 the header returns.
		boolean atTop = position == 0 && (first == null || first.getTop() >= 0);
		int state = adapterPosition < 0 || atTop && !isNeedTopFlag ? 0
				: adapter.getPinnedHeaderState(adapterPosition);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		switch (state) {
		case 1:
			adapter.configurePinnedHeader(view, adapterPosition);
			// The header is laid out again only when it has moved, which avoids a layout on every
			// scroll frame.
			if (view.getTop() != 0) {
				view.layout(0, 0, width, height);
			}
			visible = true;
			break;
		case 2:
			int bottom = first == null ? height : first.getBottom();
			// Push-up offset: with a 40px header and the first row's bottom at 25, y is -15, so
			// the header's lower edge meets the next section. Once the bottom is 40 or more, the
			// header sits at 0.
			int y = bottom < height ? bottom - height : 0;
			adapter.configurePinnedHeader(view, adapterPosition);
			if (view.getTop() != y) {
				view.layout(0, y, width, height + y);
			}
			visible = true;
			break;
		default:
			visible = false;
			break;
		}
	}
}
