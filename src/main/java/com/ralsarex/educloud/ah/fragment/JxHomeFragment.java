/*
 * Shows nothing of its own; newInstance just returns a bare fragment.
 */
package com.ralsarex.educloud.ah.fragment;

import com.ralsarex.educloud.ah.app.BaseFragment;

/**
 * 学习页容器中没有对应按钮时的空白页
 */
public class JxHomeFragment extends BaseFragment {

	public static JxHomeFragment newInstance() {
		return new JxHomeFragment();
	}
}
