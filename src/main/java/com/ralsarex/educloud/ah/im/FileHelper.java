/*
 * Downloads one URL into a file on the calling thread and reports the outcome through Handler
 * messages. down_file resets the counters, connects, then streams the body in 8 KB blocks while
 * updating fileSize and downLoadFileSize. It stops early once stopALl sets mIsStop. A stopped or
 * failed download deletes the partial file.
 */
package com.ralsarex.educloud.ah.im;

import android.os.Handler;
import android.os.Message;

import com.ralsarex.lib.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：在调用者的线程里下载，结果发给 Handler。
 * what：0 停止后复位，1 开始（知道大小），2 进度（arg1 百分比），3 完成（arg1 = 1），
 * 4 失败或已停止，100 网络错误。1 和 2 只在构造时要求进度（progress = true）时发送。
 */
public class FileHelper {

	public static final int WHAT_RESET = 0;
	public static final int WHAT_START = 1;
	public static final int WHAT_PROGRESS = 2;
	public static final int WHAT_DONE = 3;
	public static final int WHAT_FAILED = 4;
	public static final int WHAT_NETWORK_ERROR = 100;

	/** 文件大小（字节），不知道时为 0 */
	public int fileSize;
	/** 已下载（字节） */
	public int downLoadFileSize;
	/** 置为 true 停止下载 */
	public boolean mIsStop;

	private Handler mHandler;
	private boolean mProgress;

	public FileHelper(Handler handler) {
		this(handler, false);
	}

	public FileHelper(Handler handler, boolean progress) {
		mHandler = handler;
		mProgress = progress;
	}

	public void stopALl() {
		mIsStop = true;
	}

	/** 下载 url 到 dir/name（阻塞） */
	public void down_file(String url, String dir, String name) {
		fileSize = 0;
		downLoadFileSize = 0;
		HttpURLConnection conn;
		InputStream in;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A non-200 status is reported as WHAT_FAILED. Only an IOException while connecting
			// sends WHAT_NETWORK_ERROR.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.e("FileHelper, http " + conn.getResponseCode() + " " + url);
				conn.disconnect();
				send(WHAT_FAILED, 0);
				return;
			}
			// An unknown length (-1) becomes 0, which keeps the rate at 0, so no progress messages
			// are sent.
			fileSize = conn.getContentLength() < 0 ? 0 : conn.getContentLength();
			in = conn.getInputStream();
		} catch (IOException e) {
			LogUtils.e("FileHelper, connect " + url, e);
			send(WHAT_NETWORK_ERROR, 0);
			return;
		}
		if (mProgress) {
			send(WHAT_START, 0);
		}

		File dirFile = new File(dir);
		dirFile.mkdirs();
		File file = new File(dirFile, name);
		OutputStream out = null;
		boolean ok = false;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int lastRate = 0;
			int n;
			while (!mIsStop && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				downLoadFileSize += n;
				// Multiplying as long avoids int overflow on large files. Example: 4096 of 8192
				// bytes gives 50.
				int rate = fileSize > 0 ? (int) (downLoadFileSize * 100L / fileSize) : 0;
				// Sent only when the whole percentage rises, so a download sends at most 100
				// progress messages.
				if (mProgress && rate > lastRate) {
					lastRate = rate;
					send(WHAT_PROGRESS, rate);
				}
			}
			// A stop counts as failure even if every block was already read.
			ok = !mIsStop;
		} catch (IOException e) {
			LogUtils.e("FileHelper, download " + url, e);
		} finally {
			close(out);
			close(in);
			conn.disconnect();
		}
		if (ok) {
			send(WHAT_DONE, 1);
		} else {
			// WHAT_RESET follows WHAT_FAILED only when the failure came from a stop.
			file.delete();
			send(WHAT_FAILED, 0);
			if (mIsStop) {
				send(WHAT_RESET, 0);
			}
		}
	}

	private void send(int what, int arg1) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(what);
			msg.arg1 = arg1;
			mHandler.sendMessage(msg);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				// Close failures are swallowed so the finally block always goes on to disconnect.
				c.close();
			} catch (IOException e) {
				// 忽略
			}
		}
	}
}
