/*
 * Builds the home–school header: a back button, a child picker for non-teacher logins and two tabs
 * that switch between the notice and grade lists. The account's children are read once when the
 * view is created. Picking one rewrites which child is the stored default and broadcasts the
 * choice so both lists reload. Both list fragments are attached together with the grade list
 * hidden, and the tabs only toggle visibility.
 */
package com.ralsarex.educloud.ah.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 家校互动（JxActivity）：标题栏，家长在这里切换孩子。
 * 选中孩子后记为默认孩子，并发送广播 ACTION_CHILD_CHANGED（Serializable extra "My_Student"：AccountChild），
 * 通知和成绩列表（WorkNoticeFragment、GradeCommentFragment）收到后按这个孩子重新读取。
 * 列表放在 R.id.jx_content 里。
 */
public class JXFragment extends BaseFragment {

	/**
	 * Receivers match on this exact action and read the child from EXTRA_STUDENT, so renaming
	 * either silently stops the lists from reloading.
	 */
	public static final String ACTION_CHILD_CHANGED = "com.ralsarex.educloud.ah.JXFragement";
	public static final String EXTRA_STUDENT = "My_Student";

	private TextView mChildView;
	private PopupWindow mChildPop;
	/**
	 * Stays empty when the login type is 1, because loadChildren runs only for other logins. Its
	 * order is the popup's row order.
	 */
	private List<AccountChild> mChildren = new ArrayList<AccountChild>();

	public static JXFragment newInstance() {
		JXFragment fragment = new JXFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jx, container, false);
		view.findViewById(R.id.jx_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mChildView = (TextView) view.findViewById(R.id.jx_child);
		mChildView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChildPop();
			}
		});
		// 只有家长有孩子可选
		if (getLoginType() != 1) {
			loadChildren();
			AccountChild child = getDefaultAccountChild();
			if (child != null) {
				mChildView.setText(getString(R.string.jx_child_switch, child.getName()));
				mChildView.setVisibility(View.VISIBLE);
			}
		}
		// 通知作业、成绩评语两个列表，点标签切换（support-v4 r7 没有子 FragmentManager，放在 activity 的里）
		final Fragment notice = WorkNoticeFragment.newInstance(), grade = GradeCommentFragment.newInstance();
		final TextView noticeTab = (TextView) view.findViewById(R.id.jx_tab_notice), gradeTab = (TextView) view.findViewById(R.id.jx_tab_grade);
		// Both lists are attached once here, and the grade list starts hidden so the notice list
		// shows first.
		getFragmentManager().beginTransaction().add(R.id.jx_content, notice).add(R.id.jx_content, grade).hide(grade).commit();
		View.OnClickListener tabs = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean toNotice = v == noticeTab;
				// Any click that is not on the notice tab counts as the grade tab.
				getFragmentManager().beginTransaction().show(toNotice ? notice : grade).hide(toNotice ? grade : notice).commit();
				noticeTab.setTextColor(getResources().getColor(toNotice ? R.color.text_link : R.color.text_dark));
				gradeTab.setTextColor(getResources().getColor(toNotice ? R.color.text_dark : R.color.text_link));
			}
		};
		noticeTab.setOnClickListener(tabs);
		gradeTab.setOnClickListener(tabs);
		return view;
	}

	private void loadChildren() {
		AccountData account = getCurAccount();
		try {
			// On a query failure the error is only logged and the previous list, initially empty,
			// is kept.
			mChildren = getDBHelper().getAccountChildDao().queryForEq("userid", account.getUserId());
		} catch (SQLException e) {
			L.e(this, e);
		}
	}

	/** 孩子列表，点一个就切换过去 */
	private void showChildPop() {
		// Tapping the label while the popup is open closes it instead of opening a second one.
		if (mChildPop != null && mChildPop.isShowing()) {
			mChildPop.dismiss();
			return;
		}
		List<String> names = new ArrayList<String>();
		for (AccountChild child : mChildren) {
			names.add(child.getName());
		}
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_jx_parent_choose_child, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.item_list_single_text_center, R.id.list_textshow, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mChildPop.dismiss();
				// names was filled from mChildren in the same order, so the clicked position
				// indexes the matching child.
				switchChild(mChildren.get(position));
			}
		});
		mChildPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background set and outside touch enabled, a touch outside the popup closes it.
		mChildPop.setBackgroundDrawable(new ColorDrawable(0));
		mChildPop.setOutsideTouchable(true);
		mChildPop.showAsDropDown(mChildView);
	}

	/** 记为默认孩子，显示并广播 */
	private void switchChild(AccountChild child) {
		try {
			UpdateBuilder<AccountChild, Integer> update = getDBHelper().getAccountChildDao().updateBuilder();
			// Clearing all of the account's children first and only then setting the chosen one
			// leaves at most one default. Running the two updates in the other order would clear
			// the new choice too.
			update.updateColumnValue("defaultChild", 0).where().eq("userid", getCurAccount().getUserId());
			update.update();
			update = getDBHelper().getAccountChildDao().updateBuilder();
			update.updateColumnValue("defaultChild", 1).where().eq("userid", getCurAccount().getUserId())
					.and().eq("id", child.getId());
			update.update();
		} catch (SQLException e) {
			// A database failure is only logged. The label and broadcast below still run, so the
			// lists switch even if the default was not saved.
			L.e(this, e);
		}
		mChildView.setText(getString(R.string.jx_child_switch, child.getName()));
		Intent intent = new Intent(ACTION_CHILD_CHANGED);
		intent.putExtra(EXTRA_STUDENT, child);
		getActivity().sendBroadcast(intent);
	}
}
