/*
 * Turns message text into a SpannableString with face images, then adds a ClickableSpan and a
 * NoUnderlineSpan over each SpanMode range. It applies the result to the TextView and sets it up
 * to handle link clicks. The two methods differ only in the face-image size and whether long
 * clicks stay enabled.
 */
package com.ralsarex.educloud.ah.utils.theme;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ralsarex.educloud.ah.utils.FaceUtils;

import java.util.List;

/**
 * TextView点击类
 * 
 */
public class ThemeUtils {
	/**
	 * 设置TextView中指定区段可点击且无下划线，表情使用小图
	 */
	public static void setClickableSpanForTextView(Context context, TextView tv, List<SpanMode> modes,
			String msgTxt) {

		// Span offsets apply to the string after face replacement, and they must lie within its
		// length or setSpan throws.
		SpannableString sp = FaceUtils.replaceFaceSmall(context, msgTxt);

		for (int i = 0; i < modes.size(); i++) {
			SpanMode mode = modes.get(i);
			// EXCLUSIVE_INCLUSIVE lets the click span grow to cover text inserted at its end.
			sp.setSpan(mode.getClicks(), mode.getSpanP()[0], mode.getSpanP()[1],
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// 设置点击响应
			sp.setSpan(new NoUnderlineSpan(), mode.getSpanP()[0],
					mode.getSpanP()[1], Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		tv.setText(sp);
		tv.setLinkTextColor(0xFF0D92DD);// 可点击链接的颜色
		tv.setMovementMethod(LinkMovementMethod.getInstance());// 使能够响应点击事件，否则点击无效
		tv.setFocusable(false);
		tv.setClickable(false);
		// Kept true here, unlike the full-face variant, which turns long clicks off.
		tv.setLongClickable(true);
	}

	public static void setClickableSpanForTextViewFullFaces(Context context, TextView tv,
			List<SpanMode> modes, String msgTxt) {

		// Same as setClickableSpanForTextView but with full-size face images.
		SpannableString sp = FaceUtils.replaceFace(context, msgTxt);

		for (int i = 0; i < modes.size(); i++) {
			SpanMode mode = modes.get(i);
			sp.setSpan(mode.getClicks(), mode.getSpanP()[0], mode.getSpanP()[1],
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);// 设置点击响应

			sp.setSpan(new NoUnderlineSpan(), mode.getSpanP()[0],
					mode.getSpanP()[1], Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		tv.setText(sp);
		tv.setLinkTextColor(0xFF0D92DD);// 可点击链接的颜色
		tv.setMovementMethod(LinkMovementMethod.getInstance());// 使能够响应点击事件，否则点击无效
		tv.setFocusable(false);
		tv.setClickable(false);
		tv.setLongClickable(false);
	}

}
