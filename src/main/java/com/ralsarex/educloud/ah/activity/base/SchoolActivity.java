/*
 * Sends every activity launch through startActivityForResult with REQUEST_FIRST_USER so that a
 * child's result always comes back here. When a child finishes with RESULT_TOKEN_EXPIRES, this
 * activity sets the same result and finishes too. The code is passed up one level at a time, and
 * the task root stays open.
 */
package com.ralsarex.educloud.ah.activity.base;

import android.app.Activity;
import android.content.Intent;

import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.RemoteErrorData;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.lib.exception.TokenExpiresException;

/**
 * 页面基类，所有跳转均带请求码启动，以便传递Token失效结果
 */
public class SchoolActivity extends DecorTitleActivity {
	
	/** 请求码*/
	public static final int REQUEST_FIRST_USER = 1;
	
	/** Token失效结果码 */
	public static final int RESULT_TOKEN_EXPIRES = Activity.RESULT_FIRST_USER + 1;
	
	@Override
	public void startActivity(Intent intent) {
		// A plain startActivity would deliver no result, and token expiry could not reach the
		// parent.
		super.startActivityForResult(intent, REQUEST_FIRST_USER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(this, "onActivityResult:" + requestCode + " result:" + resultCode + " data:" + data);
		switch (requestCode) {
		case REQUEST_FIRST_USER:
			switch (resultCode) {
			case RESULT_TOKEN_EXPIRES:
				// The task root stops the chain, and an activity that is already finishing is not
				// finished a second time.
				if (!isTaskRoot() && !isFinishing()) {
					setResult(RESULT_TOKEN_EXPIRES);
					finish();
				}
				break;
			}
			break;
		}
	}
	
	@Override
	protected void onRequestFail(BaseData data) {
		super.onRequestFail(data);
		// The cast assumes failure data always arrives as RemoteErrorData.
		RemoteErrorData error = (RemoteErrorData)data;
		Exception exception = error.getException();
		if (exception instanceof TokenExpiresException) {

		}
	}
}
