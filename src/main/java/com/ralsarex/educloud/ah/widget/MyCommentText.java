package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 评论行的文字（名字部分可点）
 */
public class MyCommentText extends TextView {

	public MyCommentText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
