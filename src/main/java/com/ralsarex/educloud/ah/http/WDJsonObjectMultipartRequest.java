/*
 * Sends text and file fields as a multipart body built once in the constructor, and lets the
 * parent parse the reply as JSON. The parent gets no form parameters and no auth, so the token
 * goes in as its own text part. getBody and getBodyContentType read the same entity, so the
 * header's boundary matches the body.
 */
package com.ralsarex.educloud.ah.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.ralsarex.educloud.ah.app.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * 多部分表单（文本和文件）提交、应答为 JSON 的请求；needAuth 时附带登录令牌 token
 */
public class WDJsonObjectMultipartRequest extends WDJsonObjectRequest {

	private final HttpEntity mEntity;

	public WDJsonObjectMultipartRequest(String url, int method, List<ParamItem> params, boolean needAuth,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, method, null, false, listener, errorListener);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Charset.forName("UTF-8"));
		ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
		// Any type other than TYPE_FILE is sent as text via String.valueOf, so a null value
		// becomes "null". A TYPE_FILE value must be a File or the cast fails.
		for (ParamItem item : params) {
			if (item.type == ParamItem.TYPE_FILE) {
				builder.addBinaryBody(item.name, (File) item.value);
			} else {
				builder.addTextBody(item.name, String.valueOf(item.value), text);
			}
		}
		if (needAuth) {
			builder.addTextBody("token", BaseApplication.getInstance().getAccessToken(), text);
		}
		mEntity = builder.build();
		// 30-second timeout, no retries, backoff multiplier 1.
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
	}

	@Override
	public String getBodyContentType() {
		return mEntity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			mEntity.writeTo(out);
		} catch (IOException e) {
			// getBody may only throw AuthFailureError, so a write failure is wrapped in it.
			throw new AuthFailureError("multipart body", e);
		}
		return out.toByteArray();
	}
}
