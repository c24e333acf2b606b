/*
 * Serves as a base fragment for screens hosted by a SchoolActivity. On construction it takes the
 * shared application, task manager and data source. It listens for task results from onCreate
 * until it is detached or destroyed, and sends failed requests to toast-based handlers chosen by
 * exception type. Most other methods forward Activity-style calls to the host found by casting
 * getActivity(), so they need the fragment to be attached to a SchoolActivity.
 */
package com.ralsarex.educloud.ah.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.ralsarex.educloud.ah.ConstsNew;
import com.ralsarex.educloud.ah.activity.base.SchoolActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.RemoteErrorData;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.fragment.dialog.SchoolDialogFragment;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.TaskManager;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.lib.exception.NetworkNotAvaiableException;
import com.ralsarex.lib.exception.SchoolException;
import com.ralsarex.lib.exception.ServerException;
import com.ralsarex.lib.exception.TokenExpiresException;

/**
 * The class is the child of the {@link Fragment} and other school-related
 * fragments are based on that.
 * 
 */
public class SchoolFragment extends Fragment implements TaskManager.DataUpdateListener,
		ConstsNew.DATA_TYPE {

	/** This application instance's data source. */
	protected DataSource mDataSource;

	/** This application instance's task manager. */
	protected TaskManager mTaskManager;

	/** This application instance. */
	protected BaseApplication mSchoolApp;

	protected int theme = -1;

	/** Request code of the first activity. */
	public static final int REQUEST_FIRST_USER = 1;

	/** Result code of token expires. */
	public static final int RESULT_TOKEN_EXPIRES = 2;

	{
		// The instance initializer runs on construction, before any lifecycle callback, so
		// subclasses can use these three fields at any point; a null application instance would
		// throw at the next line.
		mSchoolApp = BaseApplication.getInstance();
		mTaskManager = mSchoolApp.getTaskManager();
		mDataSource = mSchoolApp.getDataSource();
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public TaskManager getTaskManager() {
		return mTaskManager;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d(this, "onActivityCreated() called");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDetach() {
		// Removes the listener added in onCreate so task results stop reaching a detached
		// fragment; onDestroy removes it again.
		mTaskManager.unregisterDataListener(this);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets onUpdate receive task results from creation until onDetach or
		// onDestroy unregisters this fragment.
		mTaskManager.registerDataListener(this);
		L.d(this, "onCreate() called");
	}

	/**
	 * Override onUpdate() to handle the data from the server.
	 */
	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
	}

	@Override
	public void onResume() {
		super.onResume();
		L.d(this, "onResume() called");
	}

	@Override
	public void onPause() {
		super.onPause();
		L.d(this, "onPause() called");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.d(this, "onDestroy() called");
		mTaskManager.unregisterDataListener(this);
	}

	/**
	 * Starts the specified activity from this fragment by {@link #getActivity()}
	 */
	public void startActivity(Intent intent) {
		// Every plain startActivity is sent as startActivityForResult with REQUEST_FIRST_USER (1),
		// so its result comes back through the host's onActivityResult under that code.
		getSchoolActivity().startActivityForResult(intent, REQUEST_FIRST_USER);
	}

	/**
	 * Starts the specified activity from this fragment by {@link #getActivity()}
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		getSchoolActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * Callback when request a fail.
	 */
	protected void onRequestFail(BaseData data) {
		// The cast assumes data is a RemoteErrorData; any other BaseData throws
		// ClassCastException. Branches are tested in order, so the first matching type wins. Token
		// expiry and unknown exception types get no handling here.
		RemoteErrorData remoteErrorData = (RemoteErrorData) data;
		Exception exception = remoteErrorData.getException();
		if (exception instanceof NetworkNotAvaiableException) {
			// A missing network gets a fixed toast with no overridable hook, unlike the server and
			// school cases below.
			UIUtilities.showToast(getSchoolActivity(), R.string.network_not_avaiable);
		} else if (exception instanceof ServerException) {
			onServerException((ServerException) exception);
		} else if (exception instanceof SchoolException) {
			onSchoolException((SchoolException) exception);
		} else if (exception instanceof TokenExpiresException) {
			// Do nothing here.
		}
	}

	/**
	 * Callback when the {@link ServerException} is thrown.
	 * 
	 * @param exception
	 */
	protected void onServerException(ServerException exception) {
		// Logs the exception before showing a fixed server-error toast; subclasses can override
		// this to replace both.
		L.e(this, exception);
		UIUtilities.showToast(getSchoolActivity(), "服务器错误");
	}

	/**
	 * Callback when the {@link SchoolException} is thrown.
	 * 
	 */
	protected void onSchoolException(SchoolException exception) {
		// The toast text comes from the exception's own description, so the message shown depends
		// on what the failing request supplied.
		UIUtilities.showToast(getSchoolActivity(), exception.getDesc());
	}

	protected <T extends SchoolDialogFragment> void dismissDialog(
			Class<T> clazz) {
		getSchoolActivity().dismissDialog(clazz);
	}

	protected View findViewById(int id) {
		// getView() is null before the fragment's view is created or after it is destroyed, and
		// this call then throws NullPointerException.
		return getView().findViewById(id);
	}

	protected View findViewByIdWithActivity(int id) {
		return getSchoolActivity().findViewById(id);
	}

	protected void finish() {
		getSchoolActivity().finish();
	}

	public Context getApplicationContext() {
		return getSchoolActivity().getApplicationContext();
	}

	protected ComponentName getComponentName() {
		return getSchoolActivity().getComponentName();
	}

	protected ContentResolver getContentResolver() {
		return getSchoolActivity().getContentResolver();
	}

	protected Intent getIntent() {
		return getSchoolActivity().getIntent();
	}

	public LayoutInflater getLayoutInflater() {
		return getSchoolActivity().getLayoutInflater();
	}

	protected PackageManager getPackageManager() {
		// This uses the application rather than the host activity, so unlike most forwarders it
		// still works while detached.
		return mSchoolApp.getPackageManager();
	}

	public FragmentManager getSupportFragmentManager() {
		// Only this accessor checks for a missing host: it returns null when the fragment is
		// detached, so callers must handle null.
		return getSchoolActivity() == null ? null : getSchoolActivity()
				.getSupportFragmentManager();
	}

	protected Object getSystemService(String name) {
		return getSchoolActivity().getSystemService(name);
	}

	protected SchoolActivity getSchoolActivity() {
		// Throws ClassCastException if the host is not a SchoolActivity, and returns null when
		// detached; the forwarding methods then throw NullPointerException.
		return (SchoolActivity) getActivity();
	}

	protected void setIntent(Intent newIntent) {
		getSchoolActivity().setIntent(newIntent);
	}

	protected void setResult(int resultCode) {
		getSchoolActivity().setResult(resultCode);
	}

	protected Dialog showDialog(int id) {
		// The host shows the dialog it manages under id; Activity hands back no Dialog.
		getSchoolActivity().showDialog(id);
		// Callers always get null, so the return value cannot be used to reach the shown dialog.
		return null;
	}

	protected <T extends DialogFragment> T showDialog(Class<T> clazz) {
		return getSchoolActivity().showDialog(clazz);
	}

	protected void showDialog(int id, Bundle args) {
		getSchoolActivity().showDialog(id, args);
	}

	public void showToast(int msgRid) {
		UIUtilities.showToast(this.getSchoolActivity(), msgRid);
	}

	public void showToast(String msg) {
		UIUtilities.showToast(this.getSchoolActivity(), msg);
	}

	public void startManagingCursor(Cursor cursor) {
		getSchoolActivity().startManagingCursor(cursor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All results go to the host activity's handler, so result logic lives there; a subclass
		// that overrides this must call super to keep that routing.
		getSchoolActivity().onActivityResult(requestCode, resultCode, data);
	}

	protected <T extends DialogFragment> T showDialogAllowingStateLoss(
			Class<T> clazz) {
		// Passes null as the dialog arguments, so the new dialog is shown with no Bundle.
		return getSchoolActivity().showDialogAllowingStateLoss(clazz, null);
	}

	protected <T extends DialogFragment> T showDialog(Class<T> newdialog,
			Bundle args) {
		return getSchoolActivity().showDialog(newdialog, args);
	}

}
