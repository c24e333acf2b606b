/*
 * Turns emoticon codes in chat text into inline images and sets up the emoticon picker panel.
 * There are two sets of codes, "(#name)" and "[#name]". When the class loads, each set is built
 * from parallel text and drawable arrays into a list for the picker adapters and a map for lookup.
 * The replace methods scan the text with the matching regex and look each code up in its map. They
 * then cover the code's characters with an ImageSpan, drawn into a bitmap sized from a dimension
 * resource. install and its click handlers swap the panel between the two lists and keep the
 * static checkFlags in step with the set on show.
 */
package com.ralsarex.educloud.ah.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsarex.educloud.ah.adapter.FaceListAdapter;
import com.ralsarex.educloud.ah.adapter.FaceListJsjAdapter;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.widget.FacePanelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceUtils {

	/**
	 * Bracket-style images, paired by index with FACE_TEXTS_JSJ; both arrays hold 10 entries, so
	 * the static loop pairs every one.
	 */
	private static final Integer[] FACE_IMAGE_IDS_JSJ = new Integer[] {

	R.drawable.js_jrh, R.drawable.js_kl0, R.drawable.js_kl1,
			R.drawable.js_kl2, R.drawable.js_klnan, R.drawable.js_klnv,
			R.drawable.js_wan, R.drawable.js_xkl0, R.drawable.js_xkl1,
			R.drawable.js_xxls };

	/**
	 * Codes matched by PATTERN_FACE_JSJ; each must be spelled exactly as here for its
	 * FACES_MAP_JSJ lookup to find an image.
	 */
	private static final String[] FACE_TEXTS_JSJ = { "[#节日好]", "[#快乐0]",
			"[#快乐1]", "[#快乐2]", "[#快乐男]", "[#快乐女]", "[#爱你]", "[#辛苦0]",
			"[#辛苦1]", "[#谢谢]" };
	/**
	 * 加载本地图片
	 */
	private static final Integer[] FACE_IMAGE_IDS = new Integer[] {

	R.drawable.weixiao, R.drawable.biti, R.drawable.bishi, R.drawable.bishi2,
			R.drawable.bing, R.drawable.bukaixin, R.drawable.chanzui,
			R.drawable.chi, R.drawable.chijing, R.drawable.dasheng,
			R.drawable.daxiao, R.drawable.deyi, R.drawable.fengkou,
			R.drawable.ganga, R.drawable.guzhang, R.drawable.han,
			R.drawable.huaixiao, R.drawable.keai, R.drawable.kelian,
			R.drawable.koubi, R.drawable.kouzhao, R.drawable.ku,
			R.drawable.kun, R.drawable.lei, R.drawable.fennu,
			R.drawable.danu, R.drawable.qian, R.drawable.qinqin,
			R.drawable.sajiao, R.drawable.se, R.drawable.shiai,
			R.drawable.shuai, R.drawable.tu, R.drawable.weiqu,
			R.drawable.wuyu, R.drawable.xindong, R.drawable.xu,
			R.drawable.yanjing, R.drawable.yihuo, R.drawable.yiwen,
			R.drawable.youpiezui, R.drawable.yun, R.drawable.zhayan,
			R.drawable.zhaohu, R.drawable.zhuakuang, R.drawable.ziya,
			R.drawable.youpiezui };

	/**
	 * Parallel to FACE_IMAGE_IDS: entry i of each array forms one Face, and both arrays hold 47
	 * entries.
	 */
	private static final String[] FACE_TEXTS = { "(#微笑)", "(#鼻涕)", "(#鄙视)",
			"(#鄙视2)", "(#病)", "(#不开心)", "(#馋嘴)", "(#吃)", "(#吃惊)", "(#大声)",
			"(#大笑)", "(#得意)", "(#封口)", "(#尴尬)", "(#鼓掌)", "(#汗)", "(#坏笑)",
			"(#可爱)", "(#可怜)", "(#抠鼻)", "(#口罩)", "(#哭)", "(#困)", "(#泪)",
			"(#愤怒)", "(#大怒)", "(#钱)", "(#亲亲)", "(#撒娇)", "(#色)", "(#示爱)",
			"(#衰)", "(#吐)", "(#委屈)", "(#无语)", "(#心动)", "(#嘘)", "(#眼睛)",
			"(#疑惑)", "(#疑问)", "(#右撇嘴)", "(#晕)", "(#眨眼)", "(#招呼)",
			"(#抓狂)", "(#龇牙)", "(#左撇嘴)" };

	/**
	 * Pairs a typed code with its drawable; the picker adapters receive lists of these.
	 */
	public static class Face {
		public Face(String text, int imageId) {
			this.text = text;
			this.imageId = imageId;
		}

		public final String text;

		public final int imageId;
	}

	/**
	 * Filled once by the static block below, in array order, which is the order the picker shows.
	 */
	public static List<Face> FACES = new ArrayList<Face>();
	public static List<Face> FACES_JSJ = new ArrayList<Face>();
	/** 正则（名字是任何文字的字母、数字或下划线，如 Android 的 \w） */
	public static Pattern PATTERN_FACE = Pattern.compile("(\\(#[\\p{L}\\p{N}_]+\\))");
	/**
	 * Bracket form of the same rule; for example "[#谢谢]" matches, and "(#谢谢)" does not, so the two
	 * sets never overlap.
	 */
	public static Pattern PATTERN_FACE_JSJ = Pattern.compile("(\\[#[\\p{L}\\p{N}_]+\\])");
	/**
	 * Keyed by the exact code text; a regex match whose name is not a key gets no image and stays
	 * as plain text.
	 */
	public static Map<String, Integer> FACES_MAP = new HashMap<String, Integer>();
	public static Map<String, Integer> FACES_MAP_JSJ = new HashMap<String, Integer>();

	/** 当前显示系统表情 */
	public static int CHECK_SYS = 0;

	/** 当前显示 JSJ 表情 */
	public static int CHECK_JSJ = 1;

	/**
	 * Shared state: install resets it to CHECK_SYS, and the panel's tab clicks set it to whichever
	 * set the panel now shows.
	 */
	public static int checkFlags = CHECK_SYS;

	static {
		// Loops by the image array's length and reads the text array at the same index, so the two
		// arrays must stay in step.
		for (int i = 0; i < FACE_IMAGE_IDS.length; i++) {
			Face face = new Face(FACE_TEXTS[i], FACE_IMAGE_IDS[i]);
			FACES.add(face);
			FACES_MAP.put(FACE_TEXTS[i], FACE_IMAGE_IDS[i]);
		}
		for (int i = 0; i < FACE_IMAGE_IDS_JSJ.length; i++) {
			Face face = new Face(FACE_TEXTS_JSJ[i], FACE_IMAGE_IDS_JSJ[i]);
			FACES_JSJ.add(face);
			FACES_MAP_JSJ.put(FACE_TEXTS_JSJ[i], FACE_IMAGE_IDS_JSJ[i]);
		}
	}

	/**
	 * Returns bracket codes at enlarged size and parenthesis codes at normal size; any exception
	 * is printed and yields an empty string.
	 */
	public static SpannableString replaceFace(Context context, String text) {
		try {
			if (text == null) {
				return new SpannableString("");
			}
			// The bracket spans are set first, and the parenthesis spans are added to the same
			// object, because the two patterns match disjoint text.
			SpannableString spannableString = replaceFaceJsj(context, text);
			// For example, in "你好(#微笑)" the match covers indices 2 to 7, FACES_MAP gives the smile
			// drawable, and those five characters are drawn as one image.
			Matcher matcher = PATTERN_FACE.matcher(text);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				Integer imageId = FACES_MAP.get(matcher.group());
				// Unknown names such as "(#abc)" still match the regex but find no id, so they are
				// left visible as text.
				if (imageId != null) {
					spannableString.setSpan(
							getImageSpan(context, imageId), start, end,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			return spannableString;
		} catch (Exception e) {
			e.printStackTrace();
			return new SpannableString("");
		}
	}

	/**
	 * Small-size version of replaceFace; it has no try/catch, so resource or bitmap errors reach
	 * the caller.
	 */
	public static SpannableString replaceFaceSmall(Context context, String text) {
		if (text == null) {
			return new SpannableString("");
		}
		SpannableString spannableString = replaceFaceSmallJsj(context, text);
		Matcher matcher = PATTERN_FACE.matcher(text);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			Integer imageId = FACES_MAP.get(matcher.group());
			if (imageId != null) {
				spannableString.setSpan(
						getImageSpanSmall(context, imageId), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	/**
	 * Handles only "[#name]" codes and draws them with getImageSpanJsj, which is 40 px larger than
	 * the normal face size.
	 */
	public static SpannableString replaceFaceJsj(Context context, String text) {
		try {
			if (text == null) {
				return new SpannableString("");
			}
			// The spans cover the original characters rather than replacing them, so the string
			// keeps its length and the code text stays readable if copied.
			SpannableString spannableString = new SpannableString(text);

			Matcher matcher = PATTERN_FACE_JSJ.matcher(text);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				Integer imageId = FACES_MAP_JSJ.get(matcher.group());
				if (imageId != null) {
					spannableString.setSpan(
							getImageSpanJsj(context, imageId), start, end,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			return spannableString;
		} catch (Exception e) {
			e.printStackTrace();
			return new SpannableString("");
		}
	}

	/**
	 * Draws bracket codes through getImageSpanSmall; its size matches getImageSpanSmallJsj, which
	 * reads the same dimension.
	 */
	public static SpannableString replaceFaceSmallJsj(Context context,
			String text) {
		if (text == null) {
			return new SpannableString("");
		}
		SpannableString spannableString = new SpannableString(text);

		Matcher matcher = PATTERN_FACE_JSJ.matcher(text);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			Integer imageId = FACES_MAP_JSJ.get(matcher.group());
			if (imageId != null) {
				spannableString.setSpan(
						getImageSpanSmall(context, imageId), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	// 小尺寸表情图片
	public static ImageSpan getImageSpanSmall(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// getDimension returns pixels as a float, and the cast truncates it, so 24.75 px becomes a
		// 24×24 bitmap.
		int size = (int) context.getResources().getDimension(
				R.dimen.chat_face_size_small);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		ImageSpan imageSpan = new ImageSpan(context, bitmap,
				DynamicDrawableSpan.ALIGN_BASELINE);
		return imageSpan;
	}

	// 常规尺寸表情图片
	public static ImageSpan getImageSpan(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		int size = (int) context.getResources().getDimension(
				R.dimen.chat_face_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		ImageSpan imageSpan = new ImageSpan(context, bitmap,
				DynamicDrawableSpan.ALIGN_BASELINE);
		return imageSpan;
	}

	// 小尺寸 JSJ 表情图片
	public static ImageSpan getImageSpanSmallJsj(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		int size = (int) context.getResources().getDimension(
				R.dimen.chat_face_size_small);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		ImageSpan imageSpan = new ImageSpan(context, bitmap,
				DynamicDrawableSpan.ALIGN_BASELINE);
		return imageSpan;
	}

	// 放大的 JSJ 表情图片
	public static ImageSpan getImageSpanJsj(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		int size = (int) context.getResources().getDimension(
				R.dimen.chat_face_size) + 40;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		ImageSpan imageSpan = new ImageSpan(context, bitmap,
				DynamicDrawableSpan.ALIGN_BASELINE);
		return imageSpan;
	}

	/**
	 * 安装表情板
	 * 
	 * @param activity
	 *            当前 Activity
	 */
	public static void install(final Activity activity,
			FacePanelView.OnFaceClickListener listener) {
		// Returns without changes when the layout has no face_panel, so screens without one can
		// call this safely.
		FacePanelView facePanel = (FacePanelView) activity
				.findViewById(R.id.face_panel);
		if (facePanel == null) {
			return;
		}
		// 显示系统表情
		checkFlags = CHECK_SYS;
		// Every install starts on the parenthesis set, whatever set was shown before.
		facePanel.setAdapter(new FaceListAdapter(activity, FACES));
		facePanel.setOnFaceClickListener(listener);
		LinearLayout faceBottom = (LinearLayout) activity
				.findViewById(R.id.face_bottom_layout);
		// The tab buttons are wired only when the bottom bar exists; without it, the panel stays
		// on the parenthesis set.
		if (faceBottom != null) {
			final ImageView system_image = (ImageView) activity
					.findViewById(R.id.face_system);
			final ImageView jsj_image = (ImageView) activity
					.findViewById(R.id.face_jsj);
			system_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches only when the bracket adapter is showing, so tapping the active tab
					// does not rebuild the list.
					if (facePanel.getAdapter() instanceof FaceListJsjAdapter) {
						checkFlags = CHECK_SYS;
						// 系统表情图标
						system_image
						.setBackgroundResource(R.color.huise_light);
						jsj_image
								.setBackgroundResource(com.ralsarex.ui.R.color.transparent);
						// 切换显示
						facePanel.setAdapter(new FaceListAdapter(activity,
								FACES));
						// The caller's listener is set again after every adapter swap, so clicks
						// keep reaching it whichever set is shown.
						facePanel.setOnFaceClickListener(listener);
					}
				}
			});
			jsj_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirror of the system tab: it acts only when the bracket set is not already
					// shown.
					if (!(facePanel.getAdapter() instanceof FaceListJsjAdapter)) {
						checkFlags = CHECK_JSJ;
						// JSJ 表情图标
						system_image
								.setBackgroundResource(com.ralsarex.ui.R.color.transparent);
						jsj_image
						.setBackgroundResource(R.color.huise_light);
						// 切换显示
						facePanel.setAdapter(new FaceListJsjAdapter(activity,
								FACES_JSJ));
						facePanel.setOnFaceClickListener(listener);
					}

				}
			});
		}
	}

	/**
	 * 显示或隐藏表情板
	 * 
	 * @param activity
	 *            当前 Activity
	 */
	public static void toggleFacePanel(Activity activity) {
		View view = activity.findViewById(R.id.face_panel);
		if (view != null) {
			// Any state other than VISIBLE, including INVISIBLE, is switched to VISIBLE.
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}
}
