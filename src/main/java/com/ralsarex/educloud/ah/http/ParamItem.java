/*
 * Describes one multipart form field: its name, its value, and whether
 * WDJsonObjectMultipartRequest sends it as text or as a file.
 */
package com.ralsarex.educloud.ah.http;

/**
 * 多部分表单的一项：type 1 文本（value 为字符串），2 文件（value 为 File）
 */
public class ParamItem {
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_FILE = 2;

	public String name;
	public Object value;
	public int type;

	public ParamItem(String name, Object value, int type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
