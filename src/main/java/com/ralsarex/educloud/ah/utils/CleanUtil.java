/*
 * Helpers that check whether an AsyncTask is done and cancel it if it is not.
 */
package com.ralsarex.educloud.ah.utils;

import android.os.AsyncTask;

/**
 * <p>
 * description:销毁AsyncTask
 */
public class CleanUtil {

	/**
	 * 是否已经完成
	 */
	public static boolean isAsynctaskFinished(AsyncTask<?, ?, ?> task) {
		// A null task counts as finished, so cancelTask never dereferences null.
		return task == null || AsyncTask.Status.FINISHED == task.getStatus();
	}

	/**
	 * 取消未完成的任务
	 */
	public static boolean cancelTask(AsyncTask<?, ?, ?> task) {
		if (!isAsynctaskFinished(task)) {
			// Requests cancellation with interrupt allowed, returning the result of
			// AsyncTask.cancel. Finished or null tasks give false.
			return task.cancel(true);
		}
		return false;
	}
}
