/*
 * Builds the login request carrying the access token and an android client marker.
 */
package com.ralsarex.educloud.ah.im.bean;

public class LoginAction extends Action {

	public LoginAction(String accessToken){
		put(KEY_ACTION, VALUE_LOGIN);
		put("token", accessToken);
		put("from", "android");
	}
}
