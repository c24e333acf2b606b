/*
 * Parses an "error" message into its code and text; a missing errorCode reads as 0 and a missing
 * erroMessage as an empty string, because optInt and optString fall back instead of throwing.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * type "error"：errorCode（403 令牌无效）和 erroMessage
 */
public class AuthError extends MessageIn {
	private int errorCode;
	private String erroMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErroMessage() {
		return erroMessage;
	}

	public static AuthError fromJson(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		AuthError error = new AuthError();
		error.setType(json.optString("type"));
		error.errorCode = json.optInt("errorCode");
		error.erroMessage = json.optString("erroMessage");
		return error;
	}
}
