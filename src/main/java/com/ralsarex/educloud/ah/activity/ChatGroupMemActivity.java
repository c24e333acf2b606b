/*
 * Shows a chat group's members as an expandable list with a teacher group followed by a parent
 * group, plus an alphabet bar that jumps within the parents. On resume with no groups loaded, a
 * teacher load task starts. Its completion inserts the teacher group at index 0 and chains the
 * parent load task. That task's completion deduplicates the parents, indexes them by first letter,
 * appends the parent group and binds the adapter. The tasks' main-thread callbacks share
 * workPinner, contactResult and the letter maps, so the teacher step must finish before the parent
 * step runs.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsarex.educloud.ah.activity.quickbar.ContactInviteAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsWorkPinner;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfPinnedHeaderListView;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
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

public class ChatGroupMemActivity extends BaseActivity {

	public static final int MSG_TYPE_UPDATE_SELECT = 1;
	private static final String TAG = ChatGroupMemActivity.class.getSimpleName();

	private LoadTeacherContacts teacherContactsTask;
	private LoadContacts contactsTask;

	/**
	 * Login name of the default account, passed to both data source queries.
	 */
	private String accountName = "";

	private FrameLayout allLayout;

	/**
	 * Deduplicated parent contacts; replaced by LoadContacts and read when building the letter
	 * index and handling letter clicks.
	 */
	private List<ClazzWorkContact> contactResult = new ArrayList<ClazzWorkContact>();
	/**
	 * Groups shown by the list, teacher at index 0 and parents after it; its size tells a letter
	 * click which group index holds the parents.
	 */
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();

	/**
	 * Letter to parent contacts with that letter, filled in contactResult order.
	 */
	private Map<String, List<ClazzWorkContact>> mMap;
	/**
	 * Letter to the offset of its first contact within the parent group; letters with no contacts
	 * have no key.
	 */
	private Map<String, Integer> mIndexer;
	/**
	 * The offsets from mIndexer, in sorted section order.
	 */
	private List<Integer> mPositions;
	/**
	 * Distinct letters, sorted before the offsets are computed.
	 */
	private List<String> mSections;

	private ContactInviteAdapter mContactAdapter;
	private CopyOfPinnedHeaderListView contactResultView;// 电话本结果列表
	private QuickAlphabeticBar mQuickAlphabeticBar;
	private MyViewPager mViewPager;

	protected DataSource mDataSource = BaseApplication.getInstance()
			.getDataSource();
	/**
	 * Lets onResume start a load; initData sets it true again once the list is bound.
	 */
	private boolean isEnd = true;
	private long groupid;
	private String clazzname;
	private int checkTotal = 0;

	/**
	 * 接收通讯录更新信息
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mContactAdapter != null) {
				mContactAdapter.notifyDataSetInvalidated();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_group_members);
		Intent intent = getIntent();
		if (intent == null) {
			LogUtils.e("mApp or getDefaultAccount is null!!");
			finish();
			return;
		}

		// Falls back to 0 when the extra is absent.
		groupid = getIntent().getLongExtra("groupid", 0);
		clazzname = getIntent().getStringExtra("clazzname");
		LogUtils.w("ChatGroupMemActivity,groupid = " + groupid
				+ " clazzname = " + clazzname);
		if (mApp != null && mApp.getDefaultAccount() != null) {
			accountName = mApp.getDefaultAccount().getLoginname();
		} else {
			LogUtils.e("mApp or getDefaultAccount is null!!");
			finish();
		}
		initViews();
		registerReceiver(receiver, new IntentFilter(
				"com.ralsarex.educloud.receiver.notifycontacts"));
	}

	/**
	 * 初始化控件事件等
	 */
	private void initViews() {
		setTitle(clazzname + "的成员");

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		allLayout = (FrameLayout) findViewById(R.id.contacts_content_container);
		contactResultView = (CopyOfPinnedHeaderListView) findViewById(R.id.contacts_list);
		contactResultView.setHeaderDividersEnabled(false);
		contactResultView.setIsNeedTopFlag(false);

		mQuickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.contacts_bladeview);
		mQuickAlphabeticBar.setViewPager(mViewPager);
		mQuickAlphabeticBar
				.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {

					@Override
					public void onItemClick(String s) {
						// Letters without parent contacts are ignored.
						if (mIndexer.get(s) != null) {
							// With one group the parents are at child group 0, and only when
							// parents exist; with two, the teacher group is at 0 and the parents
							// are at 1.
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
							default:
								break;
							}
						}

					}

				});

		// Stays hidden until initData shows it with the parent index ready.
		mQuickAlphabeticBar.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		try {
			// Unregistering a receiver that was never registered throws this, e.g. when onCreate
			// finished early on a null intent.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// receiver was never registered
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while no groups exist, so later resumes do not add groups again; posting
		// starts the load after onResume returns.
		if (workPinner.size() < 1 && isEnd) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					loadLocalTeacherContacts();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 加载教师列表，取消仍在运行的加载任务
	 */
	private void loadLocalTeacherContacts() {
		L.d(this, "loadLocalTeacherContacts");
		// Cancelling both tasks keeps a stale chain from adding its group, since a cancelled
		// AsyncTask skips onPostExecute.
		if (teacherContactsTask != null
				&& teacherContactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			teacherContactsTask.cancel(true);
		}
		if (contactsTask != null && contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		teacherContactsTask = new LoadTeacherContacts();
		teacherContactsTask.execute();
	}

	/**
	 * Runs on the main thread after the parent load, whether or not parents were found.
	 */
	private void initData() {
		allLayout.setVisibility(View.VISIBLE);
		preparecontactList();
		mContactAdapter = new ContactInviteAdapter(this, workPinner, mMap,
				mSections, mPositions, mQuickAlphabeticBar, false);
		contactResultView.setAdapter(mContactAdapter);
		// Expands every group so all members show without a tap.
		for (int i = 0; i < workPinner.size(); i++) {
			contactResultView.expandGroup(i);
		}
		// The adapter also receives the list's scroll events.
		contactResultView.setOnScrollListener(mContactAdapter);
		mQuickAlphabeticBar.setVisibility(View.VISIBLE);
		isEnd = true;
	}

	/**
	 * 按首字母对家长列表分组排序，并添加家长分组
	 * 
	 * @return 总是返回true
	 */
	private boolean preparecontactList() {
		long st = 0;
		st = System.currentTimeMillis();
		mSections = new ArrayList<String>();
		mMap = new HashMap<String, List<ClazzWorkContact>>();
		mPositions = new ArrayList<Integer>();
		mIndexer = new HashMap<String, Integer>();
		// Each contact is keyed by GB2Alpha's String2Alpha of its name; the first contact with a
		// new key creates that section.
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
		// Offsets follow the sorted order, e.g. sections B (2 contacts) and A (3) sort to A, B,
		// giving A offset 0 and B offset 3.
		Collections.sort(mSections);
		int position = 0;
		for (int i = 0; i < mSections.size(); i++) {
			mIndexer.put(mSections.get(i), position);// 存入map中，key为首字母字符串，value为首字母在listview中位置
			mPositions.add(position);// 首字母在listview中位置，存入list中
			position += mMap.get(mSections.get(i)).size();
		}
		ContactsWorkPinner contactPinner = null;
		// 家长
		contactPinner = new ContactsWorkPinner();
		contactPinner.setGroupName("家\t长");
		contactPinner.setContactList(contactResult);
		// Appended after the teacher group, which LoadTeacherContacts put at index 0.
		workPinner.add(contactPinner);
		LogUtils.i("处理通讯录数据,preparecontactList耗时："
				+ (System.currentTimeMillis() - st) + "ms");
		return true;
	}

	// 去重
	private List<ClazzWorkContact> uniqContact(List<ClazzWorkContact> result) {
		// Null input yields an empty list.
		List<ClazzWorkContact> uniqResult;
		if (result != null) {
			uniqResult = new ArrayList<ClazzWorkContact>();
			HashMap<Long, ClazzWorkContact> hashMap = new HashMap<Long, ClazzWorkContact>();
			for (ClazzWorkContact contact : result) {
				// Duplicates share remoteId; the first one is kept unless it lacks short_dn and a
				// later one has it, in which case the later one replaces it.
				if (hashMap.containsKey(contact.remoteId)) {
					ClazzWorkContact con = hashMap.get(contact.remoteId);
					if (StringUtil.isNullOrEmpty(con.short_dn)
							&& !StringUtil.isNullOrEmpty(contact.short_dn)) {
						hashMap.remove(contact.remoteId);
						hashMap.put(contact.remoteId, contact);
					}
				} else {
					hashMap.put(contact.remoteId, contact);
				}
			}
			// Output order follows HashMap iteration, not input order, and every kept contact
			// starts unselected.
			for (Long key : hashMap.keySet()) {
				ClazzWorkContact cwt = hashMap.get(key);
				cwt.setSelected(false);
				uniqResult.add(cwt);
			}
		} else {
			uniqResult = new ArrayList<ClazzWorkContact>();
		}
		return uniqResult;
	}

	/**
	 * 加载家长列表，取消仍在运行的加载任务
	 */
	private void loadLocalContacts() {
		L.d(this, "loadLocalContacts");
		if (contactsTask != null && contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		contactsTask = new LoadContacts();
		contactsTask.execute();
	}

	/**
	 * @ClassName: LoadContacts
	 * @Description: 加载家长列表
	 */
	private class LoadContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {
			// 1:家长
			return mDataSource.getContactsByGroupType(accountName, groupid, 1);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {

			// An empty parent result hides the content and leaves contactResult as it was.
			if (result == null || result.size() == 0) {
				allLayout.setVisibility(View.GONE);
				L.e("LoadContacts", ">>>>>>>>>  LoadContacts");
			} else {
				List<ClazzWorkContact> list = uniqContact(result);
				contactResult = list;

				printlist(list);
			}
			// Called on both branches, so the teacher group is bound even without parents.
			initData();
		}
	}

	/**
	 * @ClassName: LoadTeacherContacts
	 * @Description: 教师列表
	 */
	private class LoadTeacherContacts extends
			AsyncTask<Integer, Void, List<ClazzWorkContact>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(Integer... params) {
			// 2:老师
			return mDataSource.getContactsByGroupType(accountName, groupid, 2);
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {

			ContactsWorkPinner contactPinner = new ContactsWorkPinner();
			contactPinner.setGroupName("教\t师");

			// A null teacher result becomes an empty list, so the teacher group is always added.
			List<ClazzWorkContact> list = uniqContact(result);
			printlist(list);
			contactPinner.setContactList(list);
			// Index 0 keeps teachers ahead of parents.
			workPinner.add(0, contactPinner);

			// Chained here so the parent group is appended only after the teacher group exists.
			loadLocalContacts();
		}
	}

	/**
	 * Logs id, name and type of each contact in list order; a null list logs an error instead.
	 */
	void printlist(List<ClazzWorkContact> list) {
		if (list == null) {
			LogUtils.e("-->printlist, result is null!!");
		} else {
			for (int i = 0; i < list.size(); i++) {
				ClazzWorkContact ct = list.get(i);
				LogUtils.i("i=" + i + " id=" + ct.id + " name=" + ct.name
						+ " type=" + ct.type + "\n");
			}
		}

	}

}
