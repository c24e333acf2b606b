/*
 * Backs a pull-to-refresh list of apps, where each row shows an icon, a name and one action button
 * whose label and effect depend on appType and the installed flag. Type 1 rows launch the
 * installed package or open the download URL in a browser. Other rows open in HtmlAppActivity once
 * added, and adding writes installed = 1 to the app table and redraws the list. addAll replaces or
 * extends the backing list in place.
 */
package com.ralsarex.educloud.ah.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsarex.educloud.ah.activity.HtmlAppActivity;
import com.ralsarex.educloud.ah.data.http.AppBean;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.sql.SQLException;
import java.util.List;

/**
 * 应用列表。类型 1 是客户端应用（已安装则打开，否则下载）；其它类型是网页应用，“添加”后记入
 * 数据库（installed = 1），出现在“应用”页，此后“打开”。
 */
public class AppListAdapter extends BaseAdapter {
	private Context mContext;
	private DataHelper mDataHelper;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * Held by reference, so addAll changes the caller's own list.
	 */
	private List<AppBean> mApps;
	private PullToRefreshListView mListView;

	public AppListAdapter(Context context, DataHelper dataHelper, ImageLoader imageLoader,
			DisplayImageOptions options, List<AppBean> apps, PullToRefreshListView listView) {
		mContext = context;
		mDataHelper = dataHelper;
		mImageLoader = imageLoader;
		mOptions = options;
		mApps = apps;
		mListView = listView;
	}

	/** append 为 false 时先清空 */
	public void addAll(List<AppBean> apps, boolean append) {
		if (!append) {
			mApps.clear();
		}
		mApps.addAll(apps);
		notifyDataSetChanged();
	}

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
		// Row ids come from the bean's id rather than its position, so an id follows its app when
		// the list is cleared and reloaded.
		return mApps.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so everything below is rebound on each call, including a fresh click
		// listener; a reused row never acts on the app it showed before.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
		}
		final AppBean app = getItem(position);
		mImageLoader.displayImage(app.getAppIcon(), (ImageView) convertView.findViewById(R.id.app_icon), mOptions);
		((TextView) convertView.findViewById(R.id.app_name)).setText(app.getAppName());
		Button btn = (Button) convertView.findViewById(R.id.app_btn_action);
		// The installed check comes first, so an installed item shows "open" whatever its type. An
		// uninstalled type 1 item shows "download", and an uninstalled item of any other type
		// shows "add".
		if (app.getInstalled() == 1) {
			btn.setText(R.string.app_open);
		} else if (app.getAppType() == 1) {
			btn.setText(R.string.app_download);
		} else {
			btn.setText(R.string.app_add);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction(app);
			}
		});
		return convertView;
	}

	private void onAction(AppBean app) {
		if (app.getAppType() == 1) {
			// For an installed client app, the launch intent comes from the package name in
			// appLauncherPath; otherwise the app URL is opened with ACTION_VIEW.
			Intent intent = app.getInstalled() == 1
					? mContext.getPackageManager().getLaunchIntentForPackage(app.getAppLauncherPath())
					: new Intent(Intent.ACTION_VIEW, Uri.parse(app.getAppUrl()));
			// getLaunchIntentForPackage returns null when the package has no launcher entry, and
			// then the click does nothing.
			if (intent != null) {
				mContext.startActivity(intent);
			}
		} else if (app.getInstalled() == 1) {
			HtmlAppActivity.startActivity(mContext, app.getAppUrl(), app.getAppName());
		} else {
			// The flag is set before saving, so the stored row and the shown button both read
			// installed = 1; notifyDataSetChanged then relabels the button "open".
			app.setInstalled(1);
			try {
				mDataHelper.getAppDataDao().createOrUpdate(app);
			} catch (SQLException e) {
				L.e(this, e);
			}
			notifyDataSetChanged();
		}
	}
}
