/*
 * Checks a first run from launch: the listener records each activity's simple name, which must be
 * exactly splash, guide, then login, and on the last screen each listed field, role choice,
 * checkbox and link must be visible.
 */
package com.ralsarex.educloud.ah.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: splash, the guide on a first run, then the login screen with its fields. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsGuideThenLogin() {
		final List<String> screens = new ArrayList<String>();
		Activity last = Screens.startApp(a -> screens.add(a.getClass().getSimpleName()));
		assertEquals("[SplashActivity, GuideActivity, LoginActivity]", screens.toString());
		for (int id : new int[] { R.id.input_phone, R.id.input_password, R.id.rd_teacher, R.id.rd_parent,
				R.id.ck_pass, R.id.login, R.id.text_register, R.id.text_forget1, R.id.text_youke }) {
			// A missing id makes findViewById return null, which fails with a NullPointerException
			// rather than an assertion message.
			assertTrue(last.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}
}
