/*
 * Pairs a click handler with the character range it covers. ThemeUtils reads index 0 of spanP as
 * the start offset and index 1 as the end offset.
 */
package com.ralsarex.educloud.ah.utils.theme;

import android.text.style.ClickableSpan;

/**
 * 家校教育：设置TextView的@Someone点击
 * 
 */
public class SpanMode {
	int[] spanP;// @某人在字符串中的position
	ClickableSpan clicks;

	public SpanMode(int[] spanP, ClickableSpan clicks) {
		this.spanP = spanP;
		this.clicks = clicks;
	}

	public int[] getSpanP() {
		return spanP;
	}

	public void setSpanP(int[] spanP) {
		this.spanP = spanP;
	}

	public ClickableSpan getClicks() {
		return clicks;
	}

	public void setClicks(ClickableSpan clicks) {
		this.clicks = clicks;
	}

}
