/*
 * Base for page fragments. It gives access to the application, a shared image loader with memory
 * and disk caching, the current account and values derived from it, and the account's default
 * child from the database. hideTipsPage shows a first-time hint image once per page and user type,
 * remembered in shared preferences.
 */
package com.ralsarex.educloud.ah.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.utils.L;

import java.util.List;

/**
 * 页面碎片基类：当前帐号、数据库和图片加载
 */
public class BaseFragment extends Fragment {

	/** 应用实例*/
	protected BaseApplication mApp = BaseApplication.getInstance();

	/** 图片加载 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected DisplayImageOptions defaultOptionsPhoto = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = BaseApplication.getInstance();
	}

	/** 当前（默认）帐号 */
	public AccountData getCurAccount() {
		return BaseApplication.getInstance().getDefaultAccount();
	}

	/** 当前帐号的登录名，没有帐号时为 null */
	public String getAccountName() {
		AccountData account = getCurAccount();
		return account != null ? account.getLoginname() : null;
	}

	/** 当前帐号类型：1 老师，3 家长，没有帐号时为 0 */
	public int getLoginType() {
		AccountData account = getCurAccount();
		// Returns 0 when there is no account, so callers can compare the type without a null
		// check.
		return account != null ? account.getUserType() : 0;
	}

	public DataHelper getDBHelper() {
		return DataHelper.getHelper(BaseApplication.getInstance());
	}

	/** 当前帐号的默认孩子（defaultChild = 1），没有时取第一个，没有孩子时为 null */
	public AccountChild getDefaultAccountChild() {
		AccountData account = getCurAccount();
		if (account == null) {
			return null;
		}
		try {
			QueryBuilder<AccountChild, Integer> builder = getDBHelper().getAccountChildDao().queryBuilder();
			// The first query looks for this account's children flagged defaultChild = 1.
			builder.where().eq("userid", account.getUserId()).and().eq("defaultChild", 1);
			List<AccountChild> children = builder.query();
			if (children.isEmpty()) {
				// Falls back to all children of the account, so one is still returned when none is
				// flagged; when several rows match, the first one wins.
				children = getDBHelper().getAccountChildDao().queryForEq("userid", account.getUserId());
			}
			return children.isEmpty() ? null : children.get(0);
		} catch (java.sql.SQLException e) {
			L.e(this, e);
			// Database errors are logged and treated as having no child.
			return null;
		}
	}

	/**
	 * 操作提示图：每个页面（key）和帐号类型只在第一次显示，点击后由页面自己隐藏。
	 */
	protected void hideTipsPage(String key, ImageView tipsPage, int resId, String userType) {
		SharedPreferences sp = BaseApplication.getInstance().getSp();
		// The key is per page and user type; for example, key "home" with type "3" gives
		// tips_home_3, so each user type sees the hint once.
		String spKey = "tips_" + key + "_" + userType;
		if (sp.getBoolean(spKey, false)) {
			tipsPage.setVisibility(View.GONE);
		} else {
			tipsPage.setImageResource(resId);
			tipsPage.setVisibility(View.VISIBLE);
			// The hint is marked as seen when it is first shown, not when it is dismissed, so
			// leaving the page before tapping still hides it next time.
			sp.edit().putBoolean(spKey, true).commit();
		}
	}

	/** 在本 Fragment 的视图里找控件（视图还没建好时为 null） */
	protected View findViewById(int id) {
		// getView is null before onCreateView and after onDestroyView, so lookups at those times
		// return null.
		return getView() == null ? null : getView().findViewById(id);
	}
}
