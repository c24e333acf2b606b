/*
 * Shows the current account's conversation threads from the IM content provider, newest first, and
 * opens a matching screen when a row is tapped. The list is re-queried on every resume and
 * whenever the thread-changed broadcast arrives. The receiver lives from onActivityCreated to
 * onDestroy. A tap routes by the row's chat_type and msg_type to a list screen, to the timetable
 * inside the main activity, or to a chat.
 */
package com.ralsarex.educloud.ah.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.DynamicListActivity;
import com.ralsarex.educloud.ah.activity.JxActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.NewsListActivity;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.widget.ChatListItem;
import com.ralsarex.lib.util.LogUtils;

/**
 * 主页面（老师）：会话列表，每行一个 ChatListItem。
 * 会话变化时（广播 com.ralsarex.educloud.ah.threadtable.changed）重新读取。
 */
public class MainFragment extends BaseFragment {

	/**
	 * Senders must use exactly this action for the list to refresh.
	 */
	public static final String ACTION_THREAD_CHANGED = "com.ralsarex.educloud.ah.threadtable.changed";

	private ImageView mAvatar;
	private ListView mListView;
	private View mEmptyView;
	private ThreadAdapter mAdapter;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		mAvatar = (ImageView) view.findViewById(R.id.main_avatar);
		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 头像打开侧滑菜单
				if (getActivity() instanceof SlidingFragmentActivity) {
					((SlidingFragmentActivity) getActivity()).toggle();
				}
			}
		});
		mListView = (ListView) view.findViewById(R.id.main_list);
		mEmptyView = view.findViewById(R.id.main_empty);
		mListView.setEmptyView(mEmptyView);
		mAdapter = new ThreadAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter returns its cursor already moved to this position, so openThread
				// reads this row's columns.
				Cursor cursor = (Cursor) mAdapter.getItem(position);
				if (cursor != null) {
					TextView name = (TextView) view.findViewById(R.id.buddy_name);
					// The display name is taken from the row view's text, or an empty string when
					// the row has no buddy_name view.
					openThread(cursor, name == null ? "" : name.getText().toString());
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().registerReceiver(mReceiver, new IntentFilter(ACTION_THREAD_CHANGED));
	}

	@Override
	public void onResume() {
		super.onResume();
		AccountData account = getCurAccount();
		if (account != null) {
			ImageUtils.displayAvatar(account.getAvatar(), mAvatar);
		}
		refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		// Swapping in null closes the last cursor so it is not left open.
		mAdapter.changeCursor(null);
	}

	/** 重新读取当前帐号的会话，最新的在前 */
	private void refresh() {
		String accountName = getAccountName();
		// Guards both callers, the receiver and onResume, when there is no account name or the
		// fragment is detached.
		if (accountName == null || getActivity() == null) {
			return;
		}
		Cursor cursor = getActivity().getContentResolver().query(Ws.ThreadTable.CONTENT_URI,
				null, "account_name=?", new String[] { accountName }, "msg_sent_time DESC");
		// changeCursor closes the previous cursor, so repeated refreshes leave no cursor open.
		mAdapter.changeCursor(cursor);
	}

	/** 点一行：按会话类型打开对应的页面 */
	private void openThread(Cursor cursor, String name) {
		int chatType = cursor.getInt(cursor.getColumnIndexOrThrow("chat_type"));
		int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
		String buddyId = cursor.getString(cursor.getColumnIndexOrThrow("buddy_id"));
		LogUtils.i("MainFragment, open thread buddy_id=" + buddyId + " chat_type=" + chatType
				+ " msg_type=" + msgType);
		Intent intent = null;
		// Only chat_type 1 rows with msg_type 9, 10, 14 or 12 go to the special screens. Every
		// other combination falls through to a chat, including chat_type 1 with any other
		// msg_type.
		if (chatType == 1 && msgType == 9) {
			intent = new Intent(getActivity(), NewsListActivity.class);
		} else if (chatType == 1 && msgType == 10) {
			intent = DynamicListActivity.getIntent(getActivity(), buddyId);
		} else if (chatType == 1 && msgType == 14) {
			intent = new Intent(getActivity(), JxActivity.class);
		} else if (chatType == 1 && msgType == 12) {
			((MainActivity) getActivity()).switchContent(new TimetableFragmentWb());
		} else {
			// 单聊（chat_type 0）和群聊
			Bundle data = new Bundle();
			data.putString("chatid", buddyId);
			data.putInt("chattype", chatType);
			// Example: chat_type 0 with buddy_id "b1" gives chatid "b1", chattype 0 and type 1;
			// any other chat_type gives type 5.
			data.putInt("type", chatType == 0 ? 1 : 5);
			data.putString("name", name);
			intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("data", data);
		}
		// The timetable branch switches content in place and leaves intent null, so nothing is
		// started.
		if (intent != null) {
			startActivity(intent);
		}
	}

	private static class ThreadAdapter extends CursorAdapter {

		/**
		 * Starts with no cursor and flags 0, so it never re-queries by itself; new rows arrive
		 * only through changeCursor.
		 */
		ThreadAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.fragment_main_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The root of fragment_main_item must be a ChatListItem for this cast. init runs
			// before bindView on every bind, including recycled views.
			ChatListItem item = (ChatListItem) view;
			item.init(cursor);
			item.bindView(cursor);
		}
	}
}
