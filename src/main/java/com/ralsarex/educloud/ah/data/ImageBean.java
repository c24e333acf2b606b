/*
 * Holds one post image's relative path and type, both fixed at construction.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

/**
 * 动态里的一张图片：image 为相对路径，type 4 的在 IMAGE_IP 下，其余在 SERVER_IP/educloud_share/ 下
 */
public class ImageBean implements Serializable {

	private static final long serialVersionUID = 6301795204587312374L;
	private String image;
	private int type;

	public ImageBean(String image, int type) {
		this.image = image;
		this.type = type;
	}

	public String getImage() {
		return image;
	}

	public int getType() {
		return type;
	}
}
