package com.ralsarex.educloud.ah.fragment;

import com.ralsarex.educloud.ah.app.BaseFragment;

/**
 * 目前只有主页面（MainActivity.onBackPressed）用到的返回键部分：没有页面打开这个碎片，
 * 所以没有可以后退的内容。
 */
public class TimetableFragmentWb extends BaseFragment {

	/** 返回键：碎片里有可以后退的网页时后退并返回 true，否则返回 false */
	public static boolean onKeyDown() {
		return false;
	}
}
