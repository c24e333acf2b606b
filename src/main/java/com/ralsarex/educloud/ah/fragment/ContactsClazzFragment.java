/*
 * Shows the contacts of one class at a time: a grid of the user's classes on top and, below it, a
 * pinned-header expandable list with a teacher group and a parent group, plus a letter index bar.
 * The class list is read when the activity is created, and the grid is built the first time the
 * fragment becomes visible with no items yet. Choosing a class clears the shared contact lists and
 * starts a chain: the teacher query runs first, puts its group at the front of workPinner and then
 * starts the parent query. The parent result is grouped by first letter before a new list adapter
 * is built. A broadcast makes the current list adapter redraw.
 */
package com.ralsarex.educloud.ah.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsWorkPinner;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfContactsAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfPinnedHeaderListView;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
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

public class ContactsClazzFragment extends BaseFragment {

	private boolean flag = false;
	/**
	 * Classes of the account, loaded in onActivityCreated; an index here is the same index in
	 * items and in the grid.
	 */
	private List<ClazzWorkContactGroup> classRooms;
	/**
	 * Parent contacts of the selected class. It is cleared on each class change and either
	 * replaced by the loaded list or left empty.
	 */
	private List<ClazzWorkContact> contactResult = new ArrayList<ClazzWorkContact>();
	/**
	 * Groups shown in the expandable list; after both loads it holds the teacher group at index 0
	 * and the parent group at index 1.
	 */
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();
	private CopyOfContactsAdapter mContactAdapter;
	private String accountName;
	protected DataSource mDataSource = BaseApplication.getInstance()
			.getDataSource();

	// 联系人排序 相关
	private CopyOfPinnedHeaderListView contactResultView;
	/**
	 * Index structures for the parent group, rebuilt by preparecontactList: mMap maps a first
	 * letter to its contacts, mSections holds the sorted letters, mPositions the start offset of
	 * each letter and mIndexer maps letter to offset.
	 */
	private Map<String, List<ClazzWorkContact>> mMap;
	private List<String> mSections;
	private List<Integer> mPositions;
	private Map<String, Integer> mIndexer;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	private MyViewPager mViewPager;
	private LoadContacts contactsTask;
	private LoadTeacherContacts teacherContactsTask;
	private LinearLayout clazzLayout;
	private GridView mGridView;
	MyGridViewAdapter adapter;
	/**
	 * Index of the highlighted class in items and classRooms; the click handler uses it to uncheck
	 * the old item before moving it.
	 */
	private int selectedPosition = 0;

	public static ContactsClazzFragment newInstance() {
		ContactsClazzFragment fragment = new ContactsClazzFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts_clazz_fragment,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pager is looked up in the activity, not in this fragment's view, and must be set
		// before initViews hands it to the index bar.
		mViewPager = (MyViewPager) getActivity().findViewById(R.id.clazz_pager);
		initViews();

		accountName = getAccountName();
		classRooms = mDataSource.getContactClass(accountName);
		getActivity().registerReceiver(receiver,
				new IntentFilter("com.ralsarex.educloud.receiver.notifycontacts"));
	}

	/**
	 * On the contacts broadcast, the list adapter is told its data is invalid so the list redraws;
	 * nothing is reloaded.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (mContactAdapter != null) {
				mContactAdapter.notifyDataSetInvalidated();
			}
		};
	};

	/**
	 * 班级信息
	 */
	private List<ClazzItem> items = new ArrayList<ContactsClazzFragment.ClazzItem>();

	/**
	 * Builds one grid item per class and loads the contacts of the selected class. When classRooms
	 * is null nothing is built, so items stays empty and the next visible call tries again.
	 */
	private void initClazzInfo() {
		L.i(this,"***********************initClazzInfo*****************************");
		if (classRooms != null) {
			items.clear();
			for (int i = 0; i < classRooms.size(); i++) {
				ClazzWorkContactGroup group = classRooms.get(i);
				ClazzItem item = new ClazzItem();
				// The label comes from the dash-separated group name: "A-B-C" gives "A" over "BC";
				// "A-B" gives the school name over "AB", or just "AB" with no school; any other
				// count gives the school over the whole name, or the name alone.
				String[] parts = group.group_name.split("-");
				if (parts.length == 3) {
					item.setName(parts[0] + "\n" + parts[1] + parts[2]);
				} else if (parts.length == 2) {
					if (!StringUtil.isNullOrEmpty(group.school_name)) {
						item.setName(group.school_name + "\n" + parts[0]
								+ parts[1]);
					} else {
						item.setName(parts[0] + parts[1]);
					}
				} else {
					if (!StringUtil.isNullOrEmpty(group.school_name)) {
						item.setName(group.school_name + "\n" + group.group_name);
					} else {
						item.setName(group.group_name);
					}
				}
				// The first class starts selected, matching selectedPosition of 0.
				if (i == 0) {
					item.ischeck = true;
				}
				items.add(item);
			}
			adapter = new MyGridViewAdapter();
			mGridView.setAdapter(adapter);
			// With fewer than two classes there is nothing to choose, so the grid is hidden but
			// its single item still drives the load below.
			if(classRooms.size()<2){
				mGridView.setVisibility(View.GONE);
			}
			// Loads contacts only when at least one class exists, since initClazzItemData indexes
			// classRooms directly.
			if(mGridView.getCount()>0){
				initClazzItemData(selectedPosition);
			}
		} else {
			L.d("initClazzInfo","*********class is null***********");
		}
	}

	/**
	 * Adapter over the fragment's items list, so it reflects any change to items once notified.
	 */
	private class MyGridViewAdapter extends BaseAdapter {
		private String[] names;

		public MyGridViewAdapter(String[] names) {
			this.names = names;
		}

		public MyGridViewAdapter() {

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ClazzItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final TextView checkText;
			// The inflated row's TextView is kept as its tag, so recycled rows skip the lookup.
			if (convertView == null) {
				convertView = LinearLayout.inflate(getActivity(),
						R.layout.clazz_grid_item, null);
				checkText = (TextView) convertView.findViewById(R.id.clazz_name_item);
				convertView.setTag(checkText);
			} else {
				checkText = (TextView) convertView.getTag();
			}
			final ClazzItem item = getItem(position);
			checkText.setText(item.name);
			if (item.ischeck) {
				checkText.setBackgroundColor(0xff1874CD);
				checkText.setTextColor(Color.WHITE);
			} else {
				checkText.setBackgroundColor(Color.WHITE);
				checkText.setTextColor(Color.BLACK);
			}
			// The listener is set again on every bind because a recycled row may now show another
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the current class does nothing; otherwise the old item is unchecked
					// through selectedPosition before it is overwritten, and the contacts of the
					// new class are loaded.
					if (selectedPosition != position) {
						MyGridViewAdapter.this.getItem(selectedPosition).setIscheck(false);
						item.ischeck = true;
						initClazzItemData(position);
						selectedPosition = position;
						MyGridViewAdapter.this.notifyDataSetInvalidated();
					}
				}
			});
			return convertView;
		}

	}


	/**
	 * Empties every list the old adapter still holds before the new load, so a class with no
	 * contacts shows no leftovers from the previous one.
	 */
	private void initClazzItemData(int position) {
		contactResult.clear();
		workPinner.clear();
		if (mSections != null) {
			mSections.clear();
		}
		if (mMap != null) {
			mMap.clear();
		}
		if (mPositions != null) {
			mPositions.clear();
		}
		if (mIndexer != null) {
			mIndexer.clear();
		}
		loadLocalTeacherContacts(classRooms.get(position).classid);
	}

	private void loadLocalTeacherContacts(long clazzid) {
		L.d(this,"loadLocalTeacherContacts  clazz id = " + clazzid);
		// Both tasks are cancelled because a cancelled AsyncTask skips onPostExecute; without
		// this, a late result from the previous class would be added to workPinner.
		if (teacherContactsTask != null
				&& teacherContactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			teacherContactsTask.cancel(true);
		}

		if (contactsTask != null
				&& contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}

		teacherContactsTask = new LoadTeacherContacts(clazzid);
		teacherContactsTask.execute();

	}

	/**
	 * First step of the load chain: fetches the teacher contacts off the main thread and then
	 * starts the parent load for the same class id.
	 */
	private class LoadTeacherContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {
		private long clazzId;

		public LoadTeacherContacts(long clazzId) {
			this.clazzId = clazzId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {
			// The true argument asks for the list shown under the teacher group; LoadContacts
			// makes the same call with false.
			return mDataSource.getIMContacts(accountName, true, clazzId);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			ContactsWorkPinner pinner = new ContactsWorkPinner();
			pinner.setGroupName("教\t师");
			pinner.setContactList(result);
			// Teachers go to index 0 and the parent group is appended after the second load, so
			// workPinner ends as [teachers, parents]. The parent query starts only after the
			// teachers are in.
			workPinner.add(0, pinner);

			loadLocalContacts(clazzId);
		}
	}

	/**
	 * Second step of the chain, started only from the teacher task's onPostExecute.
	 */
	private void loadLocalContacts(long clazzId) {
		L.d(this,"loadLocalContacts");
		if (contactsTask != null
				&& contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}

		contactsTask = new LoadContacts(clazzId);
		contactsTask.execute();
	}

	private class LoadContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {
		private long clazzId;

		public LoadContacts(long clazzId) {
			this.clazzId = clazzId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {
			return mDataSource.getIMContacts(accountName, false, clazzId);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			// An empty or null result keeps contactResult as cleared, so the parent group is added
			// with no contacts.
			if (result == null || result.size() == 0) {
				clazzLayout.setVisibility(View.GONE);//隐藏班级管理
				L.e("LoadContacts1", ">>>>>>>>>  LoadContacts1");
			} else {
				contactResult = result;
			}
			// Runs in both branches; initData sets the container visible again, so the GONE above
			// does not last once it returns.
			initData();
		}
	}

	private HashMap<Integer, TextView> checkMap = new HashMap<Integer, TextView>();

	/** 初始化班级列表、联系人列表和字母索引栏 */
	private void initViews() {
		Consts.is_Teacher.booleanValue();
		clazzLayout = (LinearLayout) findViewById(R.id.contacts_content_container1);
		mGridView = (GridView) findViewById(R.id.gridView1);

		contactResultView = (CopyOfPinnedHeaderListView) findViewById(R.id.contacts_list1);
		contactResultView.setHeaderDividersEnabled(false);
		contactResultView.setIsNeedTopFlag(false);
		mQuickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.contacts_bladeview1);
		mQuickAlphabeticBar.setViewPager(mViewPager);
		// 根据输入索引移动listview的位置
		mQuickAlphabeticBar
				.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {
					public void onItemClick(String s) {
						// Letters with no contacts are ignored. The offsets in mIndexer count only
						// parent contacts, so they are applied inside the parent group: index 1
						// when both groups exist, index 0 when only one does.
						if (mIndexer.get(s) != null) {
							switch (workPinner.size()) {
							case 1:
								if (contactResult.size() > 0) {
									contactResultView.setSelectedChild(0,
											mIndexer.get(s), true);
								}
								break;
							case 2:
								contactResultView.setSelectedChild(1,
										mIndexer.get(s), true);
								break;
							}

						}
					}
				});
		// Hidden until initData has built the index for the first class.
		mQuickAlphabeticBar.setVisibility(View.GONE);

	}

	/**
	 * Builds the parent group and a fresh adapter over the shared lists, then expands every group
	 * and makes the list adapter the scroll listener.
	 */
	private void initData() {
		clazzLayout.setVisibility(View.VISIBLE);
		preparecontactList();
		mContactAdapter = new CopyOfContactsAdapter(getActivity(),
				workPinner, mMap, mSections, mPositions,
				mQuickAlphabeticBar);
		contactResultView.setAdapter(mContactAdapter);
		for (int i = 0; i < workPinner.size(); i++) {
			contactResultView.expandGroup(i);
		}
		contactResultView.setOnScrollListener(mContactAdapter);
		mQuickAlphabeticBar.setVisibility(View.VISIBLE);
		// Refreshes the grid so the new highlight is drawn once the list is ready.
		adapter.notifyDataSetChanged();
		
	}

	/**
	 * 加载联系人中的处理耗时函数，重要！！
	 */
	private boolean preparecontactList() {
		long st = System.currentTimeMillis();
		mSections = new ArrayList<String>();
		mMap = new HashMap<String, List<ClazzWorkContact>>();
		mPositions = new ArrayList<Integer>();
		mIndexer = new HashMap<String, Integer>();// 新增加，存储字母和位置的映射关系

		for (ClazzWorkContact contact : contactResult) {

			// The key is the letter string GB2Alpha returns for the name; contacts with the same
			// key share one list in mMap in their original order.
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
		// Offsets accumulate section sizes: with sections A of 2 contacts and B of 3, A starts at
		// 0 and B at 2.
		int position = 0;
		for (int i = 0; i < mSections.size(); i++) {
			mIndexer.put(mSections.get(i), position);// 存入map中，key为首字母字符串，value为首字母在listview中位置
			mPositions.add(position);// 首字母在list中位置
			position += mMap.get(mSections.get(i)).size();// 这个位置加上同一首字母的联系人数量即为下一个首字母的位置
		}

		ContactsWorkPinner pinner = new ContactsWorkPinner();
		pinner.setGroupName("家\t长");
		pinner.setContactList(contactResult);
		// Appended after the teacher group that LoadTeacherContacts put at index 0.
		workPinner.add(pinner);

		LogUtils.i("处理通讯录数据,preparecontactList耗时：" + (System.currentTimeMillis() - st)
				+ "ms");
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Builds the grid only on the first visible call; later visits keep the current class and
		// its contacts.
		if (isVisibleToUser && items.size() < 1) {
			initClazzInfo();
		}
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 班级实体类
	 * 
	 */
	private class ClazzItem {
		private String name;
		/**
		 * True for the highlighted class; getView draws it blue with white text.
		 */
		private boolean ischeck;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isIscheck() {
			return ischeck;
		}

		public void setIscheck(boolean ischeck) {
			this.ischeck = ischeck;
		}

	}
}
