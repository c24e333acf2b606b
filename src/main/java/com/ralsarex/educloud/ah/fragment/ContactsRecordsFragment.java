/*
 * Lists the account's call records from a content provider, newest first, with a placeholder view
 * when there are none. Each row offers a text message or a direct call to the stored short number,
 * and a call also inserts a fresh record on a background task. A content observer on the records
 * URI rechecks the placeholder, and a broadcast makes the adapter redraw. The cursor and observer
 * are tied to the view, the receiver to the fragment.
 */
package com.ralsarex.educloud.ah.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.widget.CircularImage;

public class ContactsRecordsFragment extends BaseFragment {

	String accountName;
	private ContentResolver cr;

	/**
	 * Column names read back by RecordAdapter; "_id" is included because CursorAdapter needs that
	 * column.
	 */
	private static final String[] RECORDS_PROJECTION = new String[] {
			"_id", "account_name",
			"records_id", "reciver",
			"records_time", "reciver_avatal",
			"short_dn" };

	private Cursor mRecordsCursor;
	private ListView mListView;
	private RecordAdapter mAdapter;
	private FrameLayout noLayout;
	private ContentObserver mObserver;

	public static ContactsRecordsFragment newInstance() {
		ContactsRecordsFragment fragment = new ContactsRecordsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts_records_fragment,
				container, false);
		mListView = (ListView) rootView.findViewById(R.id.records_listview);
		noLayout = (FrameLayout) rootView.findViewById(R.id.singlelayout);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cr = getActivity().getContentResolver();
		accountName = getAccountName();
		// Only records of the current account, sorted by records_time descending so the latest
		// call is first.
		mRecordsCursor = cr.query(Ws.RecordsTable.CONTENT_URI,
				RECORDS_PROJECTION, "account_name =?",
				new String[] { accountName }, "records_time desc");
		mAdapter = new RecordAdapter(getActivity(), mRecordsCursor);
		mListView.setAdapter(mAdapter);
		showempty();

		// Descendant URIs are watched too, so an insert from saveDailRecord arrives here and
		// updates the empty view. Unregistered with the view in onDestroyView.
		cr.registerContentObserver(Ws.RecordsTable.CONTENT_URI, true,
				mObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						showempty();
					};
				});
		getActivity().registerReceiver(receiver,
				new IntentFilter("com.ralsarex.educloud.receiver.notifycontacts"));

	}

	/**
	 * Binds each record row; column indices are looked up in newView, which runs before bindView
	 * for every new row, and are the same for all rows of one cursor.
	 */
	private class RecordAdapter extends CursorAdapter {

		private int mRecordIdColumn;
		private int mRecorderColumn;
		private int mRecorderAvatalColumn;
		private int mShortDnColumn;

		public RecordAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.record_listview_item, null);
			holder.name = (TextView) view.findViewById(R.id.column_title);
			holder.avatar_iv = (CircularImage) view
					.findViewById(R.id.avatar_iv);
			holder.sms = (ImageView) view.findViewById(R.id.ic_sms);
			holder.phone = (ImageView) view.findViewById(R.id.ic_tel);

			view.setTag(holder);
			mRecordIdColumn = cursor
					.getColumnIndexOrThrow("records_id");
			mRecorderColumn = cursor
					.getColumnIndexOrThrow("reciver");
			mRecorderAvatalColumn = cursor
					.getColumnIndexOrThrow("reciver_avatal");
			mShortDnColumn = cursor
					.getColumnIndexOrThrow("short_dn");
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Values are final so the click listeners below can capture this row's data.
			final long recordId = cursor.getLong(mRecordIdColumn);
			final String reciver = cursor.getString(mRecorderColumn);
			final String avatal = cursor.getString(mRecorderAvatalColumn);
			final String short_dn = cursor.getString(mShortDnColumn);

			holder.name.setText(reciver);
			ImageUtils.displayAvatar(avatal, holder.avatar_iv);

			holder.sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the messaging app addressed to the short number with an empty body.
					Uri smsToUri = Uri.parse("smsto:" + short_dn);
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", "");
					startActivity(intent);
				}
			});

			holder.phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_CALL dials at once rather than opening the dialer, which needs the
					// call permission granted.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + short_dn));// 直接拨号
					startActivity(intent);

					// The save is posted to the main thread's queue, so it starts after this click
					// handler returns and the call activity has been launched.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							// 添加到我的拨号记录中
							syncSaveDailRecords(recordId, reciver, avatal, short_dn);
						}
					});

				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Shows the placeholder when the adapter is missing or has no rows.
	 */
	private void showempty() {
		if (mAdapter != null && mAdapter.getCount() > 0) {
			noLayout.setVisibility(View.GONE);
		} else {
			noLayout.setVisibility(View.VISIBLE);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetInvalidated();
			}
		};
	};

	private class ViewHolder {
		TextView name;
		CircularImage avatar_iv;
		ImageView sms;
		ImageView phone;
	}

	/**
	 * Keeps one save task at a time: an unfinished earlier one is cancelled before the new one
	 * starts.
	 */
	private void syncSaveDailRecords(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		if (saveDailTask != null
				&& saveDailTask.getStatus() != AsyncTask.Status.FINISHED) {
			saveDailTask.cancel(true);
		}
		saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal,
				short_dn);
		saveDailTask.execute();
	}

	SaveDailTask saveDailTask;

	class SaveDailTask extends AsyncTask<Void, Void, Boolean> {

		long userid;
		String reciver;
		String reciver_avatal;
		String short_dn;

		public SaveDailTask(long userid, String reciver,
				String reciver_avatal, String short_dn) {
			super();
			this.userid = userid;
			this.reciver = reciver;
			this.reciver_avatal = reciver_avatal;
			this.short_dn = short_dn;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			saveDailRecord(userid, reciver, reciver_avatal, short_dn);
			return true;
		}

	}

	/**
	 * Inserts a new row stamped with the current time, so it sorts first under the descending
	 * query. Any exception is dropped, leaving the records as they were.
	 */
	private void saveDailRecord(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("account_name", accountName);
			cv.put("records_id", userid);
			cv.put("reciver", reciver);
			cv.put("records_time", System.currentTimeMillis());
			cv.put("reciver_avatal", reciver_avatal);
			cv.put("short_dn", short_dn);
			getActivity().getContentResolver().insert(
					Ws.RecordsTable.CONTENT_URI, cv);

		} catch (Exception e) {
		}

	}

	@Override
	public void onDestroyView() {
		// The observer and the cursor belong to this view; a new view queries and registers anew.
		cr.unregisterContentObserver(mObserver);
		// changeCursor closes the current cursor, so it must follow the observer removal and
		// precede the view's teardown.
		mAdapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Must always unsubscribe at some point
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

}
