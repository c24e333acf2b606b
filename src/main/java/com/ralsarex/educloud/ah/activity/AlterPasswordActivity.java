/*
 * Publishes the live instance in a static field so another screen can close it. onDestroy clears
 * the field only while it still points at this instance, so a newer instance keeps its reference
 * when an older one is destroyed later.
 */
package com.ralsarex.educloud.ah.activity;

import android.os.Bundle;

import com.ralsarex.educloud.ah.app.BaseActivity;

/**
 * @Description:修改密码（目前只有 MainActivity 通过 instance 关闭它）
 */
public class AlterPasswordActivity extends BaseActivity {

	public static AlterPasswordActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
