/*
 * Shows the current account's timetable web page and lets the activity's back key step back
 * through its pages. The web view sits in a static field so the static onKeyDown can reach it, and
 * the field is cleared when the view is destroyed.
 */
package com.ralsarex.educloud.ah.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseFragment;

/**
 * 课程表：主页面内容里的网页，门户上当前帐号班级的课程表
 */
public class TimetableFragmentWb extends BaseFragment {

	/** 正在显示的课程表网页，没有时为 null */
	private static WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		// 页面里的链接在这里打开，返回键可以后退
		mWebView.setWebViewClient(new WebViewClient());
		// Example: user id 42 gives SERVER_TIMETABLE followed by "?userid=42". A current account
		// must exist here.
		mWebView.loadUrl(Consts.SERVER_TIMETABLE + "?userid=" + getCurAccount().getUserId());
		return mWebView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mWebView = null;
	}

	/** 返回键：碎片里有可以后退的网页时后退并返回 true，否则返回 false */
	public static boolean onKeyDown() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
}
