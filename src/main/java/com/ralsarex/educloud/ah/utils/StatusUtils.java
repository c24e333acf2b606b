/*
 * Turns failed requests into toasts. handleStatus handles a server reply that reports failure, and
 * handleError handles a Volley request that got no usable reply.
 */
package com.ralsarex.educloud.ah.utils;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.parent.R;

import org.json.JSONObject;

/**
 * 统一处理服务器返回的错误状态
 */
public class StatusUtils {

	/** 服务器返回失败时，提示其 msg（或 desc） */
	public static void handleStatus(JSONObject response, Context context) {
		// desc is used only when the key msg is absent. A msg that is present but blank still
		// falls to the generic server_error text.
		String msg = response == null ? "" : response.optString("msg", response.optString("desc"));
		if (StringUtil.isNullOrEmpty(msg)) {
			UIUtilities.showToast(context, R.string.server_error);
		} else {
			UIUtilities.showToast(context, msg);
		}
	}

	/** 请求没有得到服务器的应答 */
	public static void handleError(VolleyError error, Context context) {
		if (error instanceof NoConnectionError || error instanceof TimeoutError) {
			// Only a missing connection or a timeout counts as a network problem; every other
			// Volley error is shown as a server error.
			UIUtilities.showToast(context, R.string.network_not_avaiable);
		} else {
			UIUtilities.showToast(context, R.string.server_error);
		}
	}

	public static void handleOtherError(String msg, Context context) {
		UIUtilities.showToast(context, msg);
	}
}
