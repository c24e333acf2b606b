/*
 * Maps the first character of a trimmed name to an index letter. ASCII letters become upper case,
 * and other characters are looked up through their GB2312 bytes in a range table. Null, blank or
 * unmatched input gives "#".
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import java.io.UnsupportedEncodingException;

/**
 * 取名字首字的拼音首字母（大写）。汉字按 GB2312 一级字库的区位码区间查表，英文字母取其大写，
 * 其它字符（及二级字库的汉字）归入 "#"。
 */
public class GB2Alpha {

	/** 每个字母的第一个区位码，最后一项是一级字库的结束位置 */
	private static final int[] SEC_POS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
			3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	public String String2Alpha(String str) {
		if (str == null || str.trim().length() == 0) {
			return "#";
		}
		return Char2Alpha(str.trim().charAt(0));
	}

	public String Char2Alpha(char ch) {
		if (ch >= 'a' && ch <= 'z') {
			return String.valueOf((char) (ch - 'a' + 'A'));
		}
		if (ch >= 'A' && ch <= 'Z') {
			return String.valueOf(ch);
		}
		byte[] bytes;
		try {
			bytes = String.valueOf(ch).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return "#";
		}
		// A single-byte encoding, such as a digit or punctuation, has no two-byte code and goes to
		// "#".
		if (bytes.length < 2) {
			return "#";
		}
		// Each byte minus 160 gives a row and a column, combined as row*100+column. Example: bytes
		// 0xB0,0xA1 give 16*100+1 = 1601, the first table entry, so the result is A.
		int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
		// LETTERS has 23 letters and SEC_POS has 24 bounds, so SEC_POS[i+1] stays in range. Codes
		// below the first bound, or at or past the last, fall through to "#".
		for (int i = 0; i < LETTERS.length(); i++) {
			if (code >= SEC_POS[i] && code < SEC_POS[i + 1]) {
				return String.valueOf(LETTERS.charAt(i));
			}
		}
		return "#";
	}
}
