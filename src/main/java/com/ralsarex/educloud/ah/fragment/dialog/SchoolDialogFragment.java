/*
 * Base dialog fragment that sends showing and dismissing dialogs, layout inflation and cursor
 * management to the hosting BaseActivity. It also keeps the application singleton and its task
 * manager for subclasses.
 */
package com.ralsarex.educloud.ah.fragment.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.task.TaskManager;

public class SchoolDialogFragment extends DialogFragment {
	/**
	 * Set during construction, so BaseApplication.getInstance must already return the app before
	 * any of these fragments is created.
	 */
	protected BaseApplication mSchoolApp = BaseApplication.getInstance();
	protected TaskManager mTaskManager = mSchoolApp.getTaskManager();

	protected <T extends SchoolDialogFragment> void dismissDialog(Class<T> clzz) {
		getBaseActivity().dismissDialog(clzz);
	}

	protected LayoutInflater getInflater() {
		return LayoutInflater.from(getBaseActivity());
	}

	/**
	 * Casts the host activity, so a host that is not a BaseActivity throws ClassCastException.
	 * Before attachment this returns null, so every helper here needs an attached fragment.
	 */
	protected BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	protected <T extends DialogFragment> void showDialog(Class<T> clzz) {
		getBaseActivity().showDialog(clzz);
	}

	protected <T extends DialogFragment> void showDialog(Class<T> clzz,
			Bundle extras) {
		getBaseActivity().showDialog(clzz, extras);
	}

	protected void startManagingCursor(Cursor cr) {
		getBaseActivity().startManagingCursor(cr);
	}
}
