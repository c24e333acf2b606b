/*
 * Holds one picture for the large-image viewer as a public, mutable pair of url and type.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

/**
 * 大图浏览的一张图片：url 及其类型
 */
public class PicItem implements Serializable {

	private static final long serialVersionUID = -1826381283410236543L;
	public String url;
	public int type;

	public PicItem(String url, int type) {
		this.url = url;
		this.type = type;
	}
}
