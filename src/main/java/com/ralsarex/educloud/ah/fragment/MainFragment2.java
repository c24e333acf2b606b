package com.ralsarex.educloud.ah.fragment;

/**
 * 主页面（家长）：与老师的相同的会话列表；家长才有的切换孩子在侧滑菜单（MenuFragment）里。
 */
public class MainFragment2 extends MainFragment {
}
