/*
 * File helpers for paths, deletion and downloads. write2SDFromInput copies a stream to a file in 4
 * KB chunks, creating the folder first and deleting a partial file when copying fails.
 */
package com.ralsarex.educloud.ah.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

	/** 路径中的文件名（含扩展名） */
	public static String getFileNameWithExtension(String path) {
		if (path == null) {
			return null;
		}
		// A path with no slash gives -1 + 1 = 0, so the whole string comes back; a path with a
		// trailing slash gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	public static boolean doesExisted(File file) {
		return file.exists();
	}

	/** 把输入流写到 path + fileName（path 以分隔符结尾），返回写好的文件；写不成时返回 null */
	public static File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = new File(path + fileName);
		new File(path).mkdirs();
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			// Reads until the stream ends. The input stream is left open, and the caller must
			// close it.
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
