/*
 * Lists the apps whose stored row has installed equal to 1 and shows an empty-state view when
 * there are none. onCreateView attaches an adapter that starts empty. onResume re-queries the
 * database every time the page becomes visible and hands the result to that adapter, so changes
 * made on other screens appear on return.
 */
package com.ralsarex.educloud.ah.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralsarex.educloud.ah.adapter.AppListAdapter;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.http.AppBean;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 学习页的“应用”：数据库中已添加（installed = 1）的应用，每次显示时重读
 */
public class AppFragment extends BaseFragment {
	private static final String KEY_TITLE = "title";

	private AppListAdapter mAdapter;
	private View mEmpty;

	public static AppFragment create(int titleRes) {
		AppFragment fragment = new AppFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TITLE, titleRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app, container, false);
		ListView list = (ListView) view.findViewById(R.id.app_list);
		mEmpty = view.findViewById(R.id.app_empty);
		mAdapter = new AppListAdapter(getActivity(), getDBHelper(), imageLoader, defaultOptionsPhoto,
				new ArrayList<AppBean>(), null);
		list.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<AppBean> added = new ArrayList<AppBean>();
		try {
			// If the query fails, the error is only logged and added stays the empty list above,
			// so the empty view appears.
			added = getDBHelper().getAppDataDao().queryForEq("installed", 1);
		} catch (SQLException e) {
			L.e(this, e);
		}
		mAdapter.addAll(added, false);
		// Relies on onCreateView having set mEmpty and mAdapter, which the fragment lifecycle does
		// before onResume.
		mEmpty.setVisibility(added.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
