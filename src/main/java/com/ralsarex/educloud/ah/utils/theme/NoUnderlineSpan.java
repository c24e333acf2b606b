/*
 * Keeps the span's place in styled text but turns underlining off when the text is drawn.
 */
package com.ralsarex.educloud.ah.utils.theme;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * 去掉可点文字的下划线
 */
public class NoUnderlineSpan extends UnderlineSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
