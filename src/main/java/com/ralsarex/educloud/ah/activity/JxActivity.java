/*
 * Hosts JXFragment as the whole screen: onCreate sets activity_jx and places a new JXFragment in
 * its content container.
 */
package com.ralsarex.educloud.ah.activity;

import android.os.Bundle;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.fragment.JXFragment;
import com.ralsarex.educloud.ah.parent.R;

public class JxActivity extends BaseActivity  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jx);
		JXFragment fragment1 = JXFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment1).commit();
	}

}
