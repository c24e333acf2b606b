package com.ralsarex.educloud.ah.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/** 路径中的文件名（含扩展名） */
	public static String getFileNameWithExtension(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}
