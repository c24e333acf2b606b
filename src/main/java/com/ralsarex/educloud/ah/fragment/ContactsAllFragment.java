/*
 * Shows the signed-in user's contacts as an expandable, pinned-header list with an alphabet bar
 * for jumping between sections. Loading starts when the fragment becomes visible and no groups
 * exist yet. The teacher-contacts task runs first, puts its group at the front of workPinner, and
 * then starts the parent-contacts task. That task stores the deduplicated parent list in
 * contactResult and calls initData, which builds the letter sections, appends the parent group and
 * binds the adapter. A broadcast registered in onActivityCreated and unregistered in onDestroy
 * tells the adapter to redraw.
 */
package com.ralsarex.educloud.ah.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralsarex.educloud.ah.activity.ContactCreateGroupActivity;
import com.ralsarex.educloud.ah.activity.ContactInviteActivity;
import com.ralsarex.educloud.ah.activity.ContactsSearchActivity;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsWorkPinner;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfContactsAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfPinnedHeaderListView;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.MyViewPager;
import com.ralsarex.lib.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsAllFragment extends BaseFragment {
	
	/* 联系人信息主界面及其控件 */
	private RelativeLayout rlyInvite,rlyGroup;
	private View vLine;
	private FrameLayout allLayout;
	private MyViewPager mViewPager;
	private CopyOfPinnedHeaderListView contactResultView;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	
	/* 加载联系人信息的异步请求及其数据集合 */
	private LoadContacts contactsTask; 
	private LoadTeacherContacts teacherContactsTask;
	
	/**
	 * Parent contacts after deduplication; the letter sections and the alphabet-bar offsets are
	 * built only from this list.
	 */
	private List<ClazzWorkContact> contactResult = new ArrayList<ClazzWorkContact>();
	/**
	 * Groups shown by the list, in display order: the teacher group is inserted at index 0 and the
	 * parent group is appended after it, so a full load leaves two entries.
	 */
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();
	
	/* 联系人Listview及子项的数据集、索引、adapter */
	private List<String> mSections;
	/**
	 * Maps each section key from GB2Alpha to the parent contacts that share it, kept in the order
	 * they appear in contactResult.
	 */
	private Map<String, List<ClazzWorkContact>> mMap;
	private List<Integer> mPositions;
	/**
	 * Gives the offset of each section's first contact within the parent list; mPositions holds
	 * the same offsets in sorted section order.
	 */
	private Map<String, Integer> mIndexer;
	private CopyOfContactsAdapter mContactAdapter;
	
	private String accountName;
	protected DataSource mDataSource;
	private int userType;
	
	public static ContactsAllFragment newInstance() {
		ContactsAllFragment fragment = new ContactsAllFragment();
		Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
	}
	
	public ContactsAllFragment() {
		// The data source is taken from the application singleton when the fragment is
		// constructed, so it exists before any load task runs.
		mDataSource = BaseApplication.getInstance().getDataSource();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
		accountName = mApp.getDefaultAccount().getLoginname();
		userType= getLoginType();
		LogUtils.e("--->contactall fragment, onCreateView...");
		return rootView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.e("--->contactall fragment, onActivityCreated...");
		initViews();
		getActivity().registerReceiver(receiver,
				new IntentFilter("com.ralsarex.educloud.receiver.notifycontacts"));
	}
	
	private void loadLocalContacts() {
		// Cancelling with true makes AsyncTask skip onPostExecute, so an older parent task cannot
		// call initData and add a second parent group.
		L.d(this, "loadLocalContacts");
		if (null != contactsTask
				&& contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		contactsTask = new LoadContacts();
		contactsTask.execute();
	}
	
	private void loadLocalTeacherContacts() {
		// Both tasks are cancelled because the teacher task chains into the parent task; a stale
		// run of either would otherwise add duplicate groups to workPinner.
		L.d(this, "loadLocalTeacherContacts");
		if (null != teacherContactsTask
				&& teacherContactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			teacherContactsTask.cancel(true);
		}
		if (null != contactsTask
				&& contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		teacherContactsTask = new LoadTeacherContacts();
		teacherContactsTask.execute();
	}
	
	/**
	 * 
	 * @return  按remoteId去重后的联系人，重复时优先保留有short_dn的
	 */
	private List<ClazzWorkContact> uniqContact(List<ClazzWorkContact> result) {
		// Keys contacts by remoteId. The first contact seen for an id is kept unless it has an
		// empty short_dn and a later one has a non-empty one; e.g. [id 5 with empty short_dn, id 5
		// with a short_dn] keeps the second. Output order follows HashMap iteration, not input
		// order, and a null input gives an empty list.
		List<ClazzWorkContact> uniqResult;
		if (null != result) {
			uniqResult = new ArrayList<ClazzWorkContact>();
			HashMap<Long, ClazzWorkContact> map = new HashMap<Long, ClazzWorkContact>();
			for (ClazzWorkContact contact : result) {
				if (map.containsKey(contact.remoteId)) {
					ClazzWorkContact con = map.get(contact.remoteId);
					if (StringUtil.isNullOrEmpty(con.short_dn)
							&& !StringUtil.isNullOrEmpty(contact.short_dn)) {
						map.remove(contact.remoteId);
						map.put(contact.remoteId, contact);
					}
				} else {
					map.put(contact.remoteId, contact);
				}
			}
			for (Long key : map.keySet()) {
				uniqResult.add(map.get(key));
			}
		} else {
			uniqResult = new ArrayList<ClazzWorkContact>();
		}
		return uniqResult;
	}

	
	@SuppressLint("NewApi")
	private void initViews() {
		allLayout = (FrameLayout) findViewById(R.id.contacts_content_container);
		contactResultView = (CopyOfPinnedHeaderListView) findViewById(R.id.contacts_list);
		
		
		View headerView = View.inflate(getActivity(),
				R.layout.contact_headview, null);
		
		rlyInvite = (RelativeLayout) headerView.findViewById(R.id.rlyInvite);
		rlyGroup = (RelativeLayout) headerView.findViewById(R.id.rlyGroup);
		vLine = headerView.findViewById(R.id.vLine);
		
		headerView.findViewById(R.id.rlySearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactsAllFragment.this.getActivity(), ContactsSearchActivity.class));
			}
		});
		
		rlyGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtils.d("--->rlyGroup is onClicked!!");
				Intent in = new Intent(ContactsAllFragment.this.getActivity(), ContactCreateGroupActivity.class);
				startActivity(in);
			}
		});
		
		rlyInvite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactsAllFragment.this.getActivity(), ContactInviteActivity.class));
			}
		});
		// 邀请家长只对老师（登录类型 1）
		if (userType != 1) {
			rlyInvite.setVisibility(View.GONE);
			vLine.setVisibility(View.GONE);
		}
		contactResultView.addHeaderView(headerView);
		contactResultView.setHeaderDividersEnabled(false);
		contactResultView.setIsNeedTopFlag(false);
		
		mQuickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.contacts_bladeview);
		mQuickAlphabeticBar.setViewPager(mViewPager);
		mQuickAlphabeticBar.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {

			@Override
			public void onItemClick(String s) {
				// Letters with no section are ignored. The offsets in mIndexer count only parent
				// contacts, so the jump goes to group 0 when only the parent group exists and to
				// group 1 when the teacher group sits in front of it.
				if (mIndexer.get(s) != null) {
					switch (workPinner.size()) {
					case 1:
						if (contactResult.size() > 0) {
							contactResultView.setSelectedChild(0, mIndexer.get(s),
									true);
						}
						break;
					case 2:
						contactResultView.setSelectedChild(1, mIndexer.get(s),
								true);
						break;
					default:
						break;
					}
				}
			}
		});
		// The bar stays hidden until initData has built the sections it indexes.
		mQuickAlphabeticBar.setVisibility(View.GONE);
	}
	
	private void initData(){
		allLayout.setVisibility(View.VISIBLE);
		// Must run before the adapter is created, because the adapter receives the section lists
		// and workPinner that this call fills.
		preparecontactList();
		mContactAdapter = new CopyOfContactsAdapter(getActivity(), workPinner, mMap, mSections, mPositions, mQuickAlphabeticBar);
		contactResultView.setAdapter(mContactAdapter);
		// Every group is expanded so that all contacts show without the user opening each group.
		for (int i = 0; i < workPinner.size(); i++) {
			contactResultView.expandGroup(i);
		}
		contactResultView.setOnScrollListener(mContactAdapter);
		mQuickAlphabeticBar.setVisibility(View.VISIBLE);
		isEnd = true;
	}
	
	/**
	 * Groups contacts by key, sorts the keys, then accumulates offsets. Sections A with 2 contacts
	 * and B with 3 give mIndexer A→0, B→2 and mPositions [0, 2]. The section lists are recreated
	 * on each call, but workPinner is only appended to, so the parent group is added after any
	 * teacher group. This method always returns true.
	 */
	private boolean preparecontactList() {
		long st =System.currentTimeMillis();
		mSections = new ArrayList<String>();
		mMap = new HashMap<String, List<ClazzWorkContact>>();
		mPositions = new ArrayList<Integer>();
		mIndexer = new HashMap<String, Integer>();
		for (ClazzWorkContact contact : contactResult) {
			String firstName = new GB2Alpha().String2Alpha(contact.name);
			if (mSections.contains(firstName)) {
				mMap.get(firstName).add(contact);
			} else {
				mSections.add(firstName);
				List<ClazzWorkContact> list = new ArrayList<ClazzWorkContact>();
				list.add(contact);
				mMap.put(firstName, list);
			}
		}
		Collections.sort(mSections);
		int position = 0;
		for (int i = 0; i < mSections.size(); i++) {
			mIndexer.put(mSections.get(i), position);
			mPositions.add(position);
			position += mMap.get(mSections.get(i)).size();
		}
		ContactsWorkPinner pinner = new ContactsWorkPinner();
		pinner.setGroupName("家	长");
		pinner.setContactList(contactResult);
		workPinner.add(pinner);
		LogUtils.i("处理通讯录数据,preparecontactList耗时：" + (System.currentTimeMillis()-st) + "ms");
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private boolean isEnd = true;

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtils.e("--->contactall fragment, setUserVisibleHint, isVisibleToUser=" + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		// Loading starts only when the page is shown and no group has been built yet, so returning
		// to the page does not reload it. The load is posted to a Handler so that it runs after
		// the current visibility callback finishes.
		if (isVisibleToUser && workPinner.size() < 1 && isEnd) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					loadLocalTeacherContacts();
				}
			});

		}
	}
	
	/**
	 * Invalidating the adapter makes the list redraw from its current data when the
	 * contacts-notify broadcast arrives. Before initData has run there is no adapter, so the
	 * broadcast is ignored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (mContactAdapter!=null) {
				mContactAdapter.notifyDataSetInvalidated();
			}
		}
	};
	
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Fetches parent contacts by passing false to getIMContacts. This task is started only by the
	 * teacher task and ends by calling initData.
	 */
	private class LoadContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {
			return mDataSource.getIMContacts(accountName, false, null);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			if (result == null || result.size() == 0) {
				allLayout.setVisibility(View.GONE);
				L.e("LoadContacts", ">>>>>>>>>  LoadContacts");
			} else {
				List<ClazzWorkContact> list = uniqContact(result);
				contactResult = list;
			}
			// initData runs even when the result is empty, so the parent group is still appended
			// and the list is still bound.
			initData();
		}

	}
	
	/**
	 * Fetches teacher contacts by passing true to getIMContacts, then chains into the parent load
	 * so the two groups are added in a fixed order.
	 */
	private class LoadTeacherContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {
			return mDataSource.getIMContacts(accountName, true, null);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			ContactsWorkPinner pinner = new ContactsWorkPinner();
			
			pinner.setGroupName("教	师");
			
			pinner.setContactList(uniqContact(result));
			// Index 0 keeps teachers in front of the parent group that initData appends later.
			workPinner.add(0, pinner);
			loadLocalContacts();
		}

	}
}
