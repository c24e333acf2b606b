/*
 * Lists the apps whose installed column is 1 in the local database, one row each with icon, name
 * and a remove button. Removing sets installed to 0, writes the bean back through the DAO and
 * reloads. The row then disappears, and the empty view shows once nothing is left.
 */
package com.ralsarex.educloud.ah.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.base.DecorTitleActivity;
import com.ralsarex.educloud.ah.data.http.AppBean;
import com.ralsarex.educloud.ah.parent.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理应用：列出已添加的应用，“移除”后不再出现在“应用”页（installed = 0）
 */
public class AppManagerActivity extends DecorTitleActivity {
	private List<AppBean> mApps = new ArrayList<AppBean>();
	private BaseAdapter mAdapter;
	private View mEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_manager);
		setTitleInfo(R.string.app_manager_title);
		hideRightView();
		mEmpty = findViewById(R.id.app_empty);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mApps.size();
			}

			@Override
			public AppBean getItem(int position) {
				return mApps.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row id is the app's database id, so ids stay stable across reloads.
				return mApps.get(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_app, parent, false);
				}
				final AppBean app = getItem(position);
				imageLoader.displayImage(app.getAppIcon(),
						(android.widget.ImageView) convertView.findViewById(R.id.app_icon), defaultOptionsPhoto);
				((TextView) convertView.findViewById(R.id.app_name)).setText(app.getAppName());
				Button btn = (Button) convertView.findViewById(R.id.app_btn_action);
				btn.setText(R.string.app_remove);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is changed on the in-memory bean before update so the DAO
						// persists the new value. A failed update is only logged, and load() then
						// re-reads the database, so the row stays in the list when the write
						// failed.
						app.setInstalled(0);
						try {
							getDBHelper().getAppDataDao().update(app);
						} catch (SQLException e) {
							Le(e);
						}
						load();
					}
				});
				return convertView;
			}
		};
		((ListView) findViewById(R.id.app_list)).setAdapter(mAdapter);
		load();
	}

	/**
	 * Rebuilds mApps from scratch on every call. A query failure is only logged and leaves the
	 * list empty, which then shows the empty view.
	 */
	private void load() {
		mApps.clear();
		try {
			mApps.addAll(getDBHelper().getAppDataDao().queryForEq("installed", 1));
		} catch (SQLException e) {
			Le(e);
		}
		mAdapter.notifyDataSetChanged();
		mEmpty.setVisibility(mApps.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
