/*
 * Shared submit step for the registration and reset screens. It shows a progress dialog, posts the
 * form through Volley, hides the dialog on any outcome, and runs the caller's next step only on a
 * success code. Server-reported failures go to StatusUtils.handleStatus and transport failures go
 * to StatusUtils.handleError.
 */
package com.ralsarex.educloud.ah.activity.register;

import android.app.Activity;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 注册、找回密码各步共用的请求：显示 progress 提交表单，服务器应答 ret 为 0 时执行 next，
 * 否则提示服务器或网络的错误
 */
final class StepRequest {

	private StepRequest() {
	}

	static void post(final Activity activity, String url, Map<String, String> params, String progress,
			String tag, final Runnable next) {
		ProgressDialogUtils.showProgressDialog(progress, activity, false);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				url, Method.POST, params, false,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						// optInt gives 0 for a missing or non-numeric ret, so such a reply is also
						// taken as success.
						if (response.optInt("ret") == 0) {
							next.run();
						} else {
							StatusUtils.handleStatus(response, activity);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, activity);
					}
				});
		// The tag lets these requests be dropped later through
		// BaseApplication.cancelPendingRequests.
		BaseApplication.getInstance().addToRequestQueue(mRequest, tag);
	}
}
