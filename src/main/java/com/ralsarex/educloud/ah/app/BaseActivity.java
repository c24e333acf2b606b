/*
 * Base for all app activities. onCreate takes the application singleton, data source and task
 * manager and registers for task updates, and onDestroy unregisters again. onResume and onPause
 * report to the MobclickAgent analytics. onRequestFail turns request errors into toasts by
 * exception type. Dialogs are built from their class and tagged with the class's simple name, so
 * dismissDialog can find them again. The account helpers read the current account from the
 * application and the last login from the database.
 */
package com.ralsarex.educloud.ah.app;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.ralsarex.educloud.ah.ConstsNew;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.RemoteErrorData;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.fragment.dialog.SchoolDialogFragment;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.TaskManager;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.lib.exception.NetworkNotAvaiableException;
import com.ralsarex.lib.exception.SchoolException;
import com.ralsarex.lib.exception.ServerException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity implements TaskManager.DataUpdateListener, ConstsNew.DATA_TYPE  {

	/** 应用实例*/
	protected BaseApplication mApp;
	
	/** 数据源*/
	protected DataSource mDataSource;
	
	/** 任务管理器*/
	protected TaskManager mTaskManager;

	/** 图片加载 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Shared image options that cache both in memory and on disk.
	 */
	protected DisplayImageOptions defaultOptionsPhoto = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	protected void Ld(String msg) {
		L.d(this, msg);
	}
	
	protected void Lw(String msg) {
		L.w(this, msg);
	}
	
	protected void Le(String msg) {
		L.e(this, msg);
	}
	
	protected void Le(Exception e) {
		L.e(this, e);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(this, "onCreate()");
		mApp = BaseApplication.getInstance();
		mDataSource = mApp.getDataSource();
		mTaskManager = mApp.getTaskManager();
		// Registration in onCreate must be matched by the unregister call in onDestroy, or the
		// task manager keeps a reference to the finished activity.
		mTaskManager.registerDataListener(this);
	}
	
	public boolean isNetworkAvailable() {
		return mApp.isNetworkAvailable();
	}
	
	public DataSource getDataSource() {
		return mDataSource;
	}
	
	public TaskManager getTaskManager() {
		return mTaskManager;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		L.d(this, "onStart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		L.d(this, "onResume()");
		// Paired with the onPause call below, so each resumed period is reported.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		L.d(this, "onPause()");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		L.d(this, "onStop()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.d(this, "onDestroy()");
		mTaskManager.unregisterDataListener(this);
	}
	
	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {}
	
	/**
	 * 对请求失败的消息进行处理
	 */
	protected void onRequestFail(BaseData data) {
		// Throws ClassCastException for data that is not RemoteErrorData. Exceptions that match
		// none of the three types show no message.
		RemoteErrorData error = (RemoteErrorData)data;
		Exception exception = error.getException();
		if (exception instanceof NetworkNotAvaiableException) {
			UIUtilities.showToast(this, R.string.network_not_avaiable);
		}
		else if (exception instanceof ServerException) {
			onServerException((ServerException)exception);
		}
		else if (exception instanceof SchoolException) {
			onSchoolException((SchoolException)exception);
		}
	}
	
	protected void onServerException(ServerException exception) {
		L.e(this, exception);
		UIUtilities.showToast(this, R.string.server_error);
	}
	
	protected void onSchoolException(SchoolException exception) {
		UIUtilities.showToast(this, exception.getDesc());
	}
	
	public void hideKeyboard(IBinder token) {
		((InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						token, 0);
	}
	
	public <T extends DialogFragment> T showDialog(Class<T> clss) {
		// Shows the dialog with null arguments.
		return showDialog(clss, null);
	}
	
	public <T extends DialogFragment> T showDialog(Class<T> clss, Bundle args) {
		T dialog = null;
		try {
			// newInstance needs a public no-argument constructor. Any exception here or in show is
			// logged, and the method returns null.
			dialog = clss.newInstance();
			dialog.setArguments(args);
			// The tag is the class's simple name, so at most one tag exists per dialog class and
			// dismissDialog finds the dialog by it.
			dialog.show(getSupportFragmentManager(), clss.getSimpleName());
		} catch (Exception e) {
			L.e(this, e);
			dialog = null;
		}
		return dialog;
	}
	
	public <T extends SchoolDialogFragment> void dismissDialog(Class<T> clss) {
		// Looks up the fragment by the same simple-name tag used when the dialog was shown.
		SchoolDialogFragment dialog = (SchoolDialogFragment)getSupportFragmentManager()
				.findFragmentByTag(clss.getSimpleName());
        if (dialog != null) {
            try {
            	dialog.dismiss();
            } catch (Exception e) {
            	L.e(this, e);
            }
        }
	}
	
	public <T extends DialogFragment> T showDialogAllowingStateLoss(Class<T> clss, Bundle args) {
		T dialog = null;
		try {
			dialog = clss.newInstance();
			dialog.setArguments(args);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(dialog, clss.getSimpleName());
			// Unlike show, this commit is allowed after the state has been saved. The dialog may
			// then be lost if the activity is restored.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			L.e(this, e);
			dialog = null;
		}
		return dialog;
	}
	
	public AccountData getCurAccount() {
		return BaseApplication.getInstance().getDefaultAccount();
	}
	
	public String getAccountName() {
		AccountData account = getCurAccount();
		// Null when the application has no default account.
		return account != null ? account.getLoginname() : null;
	}

	public DataHelper getDBHelper() {
		return DataHelper.getHelper(this);
	}

	/** 最近一次登录的帐号（lastLoginUser = 1） */
	public AccountData getLastLoginAccount() {
		try {
			// Takes rows whose lastLoginUser equals 1. When several match, the last in the
			// returned list wins, and an SQLException yields null.
			List<AccountData> list = getDBHelper().getAccountDao().queryForEq("lastLoginUser", 1);
			return list.isEmpty() ? null : list.get(list.size() - 1);
		} catch (java.sql.SQLException e) {
			L.e(this, e);
			return null;
		}
	}

	/** 当前帐号类型：1 老师，3 家长 */
	public int getLoginType() {
		AccountData account = getCurAccount();
		// Returns 0 when there is no current account.
		return account != null ? account.getUserType() : 0;
	}
}
