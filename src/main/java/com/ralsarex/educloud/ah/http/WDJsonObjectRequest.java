/*
 * Sends form-encoded parameters and turns the raw reply into a JSONObject for the caller's
 * listener. Parameters come from the constructor's map, with the access token added when needAuth
 * is set. Parse failures go to the error listener instead of the listener.
 */
package com.ralsarex.educloud.ah.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralsarex.educloud.ah.app.BaseApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 表单方式提交参数、应答为 JSON 的请求；needAuth 时附带登录令牌 token
 */
public class WDJsonObjectRequest extends Request<JSONObject> {

	private final Map<String, String> mParams;
	private final Response.Listener<JSONObject> mListener;

	public WDJsonObjectRequest(String url, int method, Map<String, String> params, boolean needAuth,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		// A non-null map is used as given, so the token is written into the caller's own map.
		mParams = params == null ? new HashMap<String, String>() : params;
		if (needAuth) {
			mParams.put("token", BaseApplication.getInstance().getAccessToken());
		}
		mListener = listener;
		// 15-second timeout, no retries.
		setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset named in the response headers, or UTF-8 when none is given. Any
			// failure, including malformed JSON, becomes a ParseError.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
