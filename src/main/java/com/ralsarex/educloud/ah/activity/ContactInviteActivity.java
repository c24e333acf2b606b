/*
 * Lets the signed-in account pick teacher and parent contacts from the local data source and send
 * them a batch invite. Loading runs as a chain. loadLocalTeacherContacts starts
 * LoadTeacherContacts, whose onPostExecute puts the deduplicated teacher group at index 0 of
 * workPinner and starts LoadContacts. LoadContacts.onPostExecute stores the parent list in
 * contactResult and calls initData, which indexes that list by first letter, appends the parent
 * group and builds a fresh adapter. The selection list selectItems is passed to each adapter,
 * which reports the count through updateSelectHandler. The finish button copies selectItems into
 * inviteInfos, sendInvite posts them, and on success the invite status is written back and the
 * list reloaded.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.activity.quickbar.ContactInviteAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsWorkPinner;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfPinnedHeaderListView;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.InviteInfo;
import com.ralsarex.educloud.ah.activity.quickbar.InviteInfos;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.MyViewPager;
import com.ralsarex.lib.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactInviteActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Also used as the request tag when sendInvite queues its request.
	 */
	private static final String TAG = ContactInviteActivity.class.getSimpleName();
	public static final int CONTACT_TYPE_PARENT = 1;
	public static final int CONTACT_TYPE_TEACHER = 2;
	/**
	 * The what value updateSelectHandler acts on; the selected count travels in arg1.
	 */
	public static final int MSG_TYPE_UPDATE_SELECT = 1;
	private Button btnFinish;
	private FrameLayout allLayout;
	/**
	 * Login name of the default account, left empty when there is none; every data source query
	 * and invite status update is keyed by it.
	 */
	private String accountName = "";
	private LoadTeacherContacts teacherContactsTask;
	private LoadContacts contactsTask;
	private List<ClazzWorkContact> contactResult = new ArrayList<ClazzWorkContact>();
	/**
	 * Groups shown by the list: after a full load, index 0 holds the teacher group and index 1 the
	 * parent group. The alphabetic bar click and SynInviteInfos rely on this order.
	 */
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();
	protected DataSource mDataSource = BaseApplication.getInstance().getDataSource();
	private CopyOfPinnedHeaderListView contactResultView;
	/**
	 * Gate for the automatic load in onResume; it starts true and initData sets it to true again
	 * when a load completes.
	 */
	private boolean isEnd = true;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	private MyViewPager mViewPager;
	/**
	 * These four are rebuilt by preparecontactList from the parent contacts only: sorted
	 * first-letter keys, contacts per key, and each key's starting offset as a list and a map.
	 */
	private List<String> mSections;
	private Map<String, List<ClazzWorkContact>> mMap;
	private List<Integer> mPositions;
	private Map<String, Integer> mIndexer;
	private EditText edInput;
	private Button btnSearch;
	private ContactInviteAdapter mContactAdapter;
	private InviteInfos inviteInfos = new InviteInfos();
	/**
	 * The same list object is handed to each new adapter in initData and read by the finish
	 * button, so updateUI empties it in place.
	 */
	private List<InviteInfo> selectItems = new ArrayList<InviteInfo>();
	private SynInviteInfos synSelectTask;
	private RelativeLayout rlyImgSearch;
	private int checkTotal = 0;
	/**
	 * Registered in onCreate and unregistered in onDestroy; a matching broadcast only makes the
	 * current adapter redraw, and does nothing before initData has created one.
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
		setContentView(R.layout.contact_invite_layout);
		if (null != mApp.getDefaultAccount()) {
			accountName = mApp.getDefaultAccount().getLoginname();
		}
		initViews();
		// Only the receiver is set up here; the first contact load is started from onResume.
		registerReceiver(receiver, new IntentFilter("com.ralsarex.educloud.receiver.notifycontacts"));
	}

	private void initViews() {
		// title
		setTitle(R.string.select_contacts);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnFinish = (Button) findViewById(R.id.set);
		btnFinish.setText(R.string.finish);
		btnFinish.setVisibility(View.VISIBLE);
		allLayout = (FrameLayout) findViewById(R.id.contacts_content_container);
		contactResultView = (CopyOfPinnedHeaderListView) findViewById(R.id.contacts_list);
		contactResultView.setHeaderDividersEnabled(false);
		contactResultView.setIsNeedTopFlag(false);
		mQuickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.contacts_bladeview);
		mQuickAlphabeticBar.setViewPager(mViewPager);
		mQuickAlphabeticBar.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {
			public void onItemClick(String s) {
				// Letters with no parent contact are ignored, since mIndexer is built only from
				// contactResult.
				if (mIndexer.get(s) != null) {
					// The target group depends on how many groups exist. With teacher and parent
					// groups, the parent group is index 1. With a single group, index 0 is used
					// only if contactResult has entries. Example: if mIndexer maps B to 2, tapping
					// B selects the third child of group 1.
					switch (workPinner.size()) {
					default:
						break;
					case 1:
						if (contactResult.size() > 0) {
							contactResultView.setSelectedChild(0, mIndexer.get(s), true);
						}
						break;
					case 2:
						contactResultView.setSelectedChild(1, mIndexer.get(s), true);
						break;
					}
				}

			}
		});
		// Stays hidden until initData has built the index and shows it.
		mQuickAlphabeticBar.setVisibility(View.GONE);
		rlyImgSearch = (RelativeLayout) findViewById(R.id.rlyImgSearch);
		edInput = (EditText) findViewById(R.id.search_input);
		btnSearch = (Button) findViewById(R.id.btn_search);
		rlyImgSearch.setOnClickListener(this.searchClickListener);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogUtils.i("-->btnFinish is onclick!!");

				// An empty selection stops here with a toast asking the user to choose people, and
				// no request is sent.
				if (null == selectItems || selectItems.size() == 0) {
					LogUtils.i("-->InviteInfos is null!!");
					Toast.makeText(ContactInviteActivity.this, "请选择要邀请的人员", Toast.LENGTH_SHORT).show();
				} else {

					if (null == inviteInfos) {
						inviteInfos = new InviteInfos();
					}
					// The member list becomes selectItems itself, so sendInvite serializes the
					// current selection.
					inviteInfos.setMemberlist(selectItems);
					printInfolist();
					sendInvite();

				}
			}
		});

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_search:
			LogUtils.e("-->2222Search btn is onclick!! selectItems=" + selectItems);
			searchLocal();
			break;
		default:
			break;
		}
	}

	private void searchLocal() {
		String key = edInput.getText().toString();
		LogUtils.i("invite, search key=" + key);
		// An empty key reloads everything without a dialog. A non-empty key shows a progress
		// dialog, which LoadContacts.onPostExecute dismisses at the end of the load chain.
		if (StringUtil.isNullOrEmpty(key)) {
			loadLocalTeacherContacts(false, null);
		} else {
			ProgressDialogUtils.showProgressDialog(
					getResources().getString(R.string.search_progress), this, false);
			loadLocalTeacherContacts(true, key);
		}
	}

	/**
	 * 发送邀请成功后需要更新数据重新 加载界面
	 */
	private void updateUI() {
		// Cleared in place rather than replaced, so the object already given to the adapter stays
		// the one the reload hands over again.
		if (null == selectItems) {
			selectItems = new ArrayList<InviteInfo>();
			LogUtils.e("updateUI, renew selectItems!!");
		} else {
			LogUtils.i("updateUI, clear selectItems!!!!");
			selectItems.clear();
		}
		// The reload is posted to the main thread so it starts after the current response callback
		// has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadLocalTeacherContacts(false, null);
			}
		});
	}

	/**
	 * 更新按钮状态
	 */
	private Handler updateSelectHandler = new Handler() {
		public void handleMessage(Message msg) {
			LogUtils.i("-->updateSelectHandler, what=" + msg.what + " arg1=" + msg.arg1);
			switch (msg.what) {
			case MSG_TYPE_UPDATE_SELECT:
				// Example: arg1 of 3 gives the finish text followed by "(3)"; zero or a negative
				// count is stored as 0 and shows the plain text.
				checkTotal = msg.arg1;
				if (checkTotal <= 0) {
					checkTotal = 0;
					btnFinish.setText(R.string.finish);
				} else {
					btnFinish.setText(getResources().getString(R.string.finish) + "(" + checkTotal
							+ ")");
				}
				break;
			default:
				break;
			}
		};
	};
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			LogUtils.i("-->Search is onclick!!");
			searchLocal();
		}
	};

	public void sendInvite() {
		final HashMap<String, String> params = new HashMap<String, String>();
		final BaseApplication app = BaseApplication.getInstance();
		// Without an account it returns before the dialog is shown, so there is nothing to
		// dismiss.
		if (null == app || null == app.getDefaultAccount()) {
			LogUtils.d("sendInvite, app is null or defaultaccount is null, can not send request");
			return;
		}
		// The dialog is shown after the account check. Both request callbacks dismiss it.
		ProgressDialogUtils.showProgressDialog(R.string.invite_progress, this, false);
		params.put("commandtype", "batchInviteMsg");
		// The members go to the server as the string form of inviteInfos.
		params.put("memberlist", inviteInfos.toString());
		// Captured before the request, so the success callback marks exactly the members that were
		// sent, even if inviteInfos is replaced meanwhile.
		final List<InviteInfo> list = inviteInfos.getMemberlist();
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL,
				Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						LogUtils.d("got sendInvite rsp------------------>result="
								+ response.optInt("result"));
						// A result of 1 means success; any other result is handed to StatusUtils
						// with the response.
						if (response.optInt("result") == 1) {
							LogUtils.d("sendInvite suceed");
							try {
								if (list != null && list.size() > 0) {
									for (InviteInfo info : list) {
										LogUtils.d("id=" + info.getUserid() + " type="
												+ info.getUsertype());
										// Sets invite status 1 for each sent user. A user id that
										// is not a number makes Long.parseLong throw; the catch
										// below then skips the remaining updates and updateUI, but
										// the success toast is still shown.
										mDataSource.updateIMContactInviteSts(accountName,
												Long.parseLong(info.getUserid()), info.getUsertype(),
												1);
									}
								} else {
									LogUtils.e("sendInvite list is nul!!");
								}
								updateUI();
							} catch (Exception e) {
								e.printStackTrace();
							}

							Toast.makeText(ContactInviteActivity.this, R.string.invite_sucess,
									Toast.LENGTH_SHORT).show();
						} else {
							StatusUtils.handleStatus(response, ContactInviteActivity.this);
							LogUtils.e("sendInvite failed1, desc="
									+ response.optString("desc"));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// On a network failure the dialog is closed and selectItems is left as it
						// was, so the same people can be sent again.
						ProgressDialogUtils.dismissProgressBar();
						LogUtils.d("sendInvite failed");
						Toast.makeText(ContactInviteActivity.this, "网络异常", Toast.LENGTH_SHORT)
								.show();
					}
				});
		app.addToRequestQueue(mRequest, TAG);
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still open from a load or request; the receiver registered in onCreate
		// is released here.
		ProgressDialogUtils.dismissProgressBar();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes sure selectItems exists. The automatic load runs only while no group is loaded and
		// isEnd is true, so coming back to a loaded screen does not reload it.
		if (null == selectItems) {
			selectItems = new ArrayList<InviteInfo>();
			LogUtils.e("onResume, renew selectItems!!");
		} else {
			LogUtils.i("onResume, clear selectItems!!!!");
		}
		if (workPinner.size() < 1 && isEnd) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					loadLocalTeacherContacts(false, null);
				}
			});
		}

	}

	private void loadLocalTeacherContacts(boolean isSearch, String key) {
		LogUtils.d("loadLocalTeacherContacts isSearch=" + isSearch + " key=" + key);
		// Both stages are cancelled. A cancelled AsyncTask does not run onPostExecute, so an older
		// teacher task cannot start a second LoadContacts, and an older LoadContacts cannot
		// overwrite contactResult.
		if (null != teacherContactsTask && teacherContactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			teacherContactsTask.cancel(true);
		}
		if (null != contactsTask && contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		teacherContactsTask = new LoadTeacherContacts();
		// In search mode the key is stored on the task and also passed as its parameter; base mode
		// runs with no parameters.
		if (isSearch) {
			LogUtils.d("loadLocalTeacherContacts Search mode....");
			teacherContactsTask.setSearch(isSearch);
			teacherContactsTask.setKey(key);
			teacherContactsTask.execute(key);
		} else {
			LogUtils.d("loadLocalTeacherContacts base mode....");
			// 直接取缓存数据显示
			teacherContactsTask.execute();
		}
	}

	/**
	 * First stage of the load chain: queries the list placed under the teacher heading, then
	 * starts the parent stage with the same search flag and key.
	 */
	private class LoadTeacherContacts extends AsyncTask<String, Void, List<ClazzWorkContact>> {
		private boolean isSearch = false;
		private String key;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LogUtils.i("teacher, onPreExecute, isSearch=" + isSearch + " key=" + key);
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(String... params) {
			LogUtils.i("isSearch=" + isSearch + " params=" + params + " key=" + key);
			List<ClazzWorkContact> result;
			// Search precedence: the key field first, then params[0], and with neither a full,
			// unfiltered teacher list.
			if (isSearch) {
				if (!StringUtil.isNullOrEmpty(key)) {
					LogUtils.i("teacher, user key to search, key=" + key);
					result = mDataSource.getIMContactsInviteSearch(accountName, true, key);
				} else if (null != params && params.length > 0) {
					LogUtils.i("teacher, user params to search, params[0]=" + params[0]);
					result = mDataSource
							.getIMContactsInviteSearch(accountName, true, params[0]);
				} else {
					LogUtils.i("key is null or empty key=" + key);
					result = mDataSource.getIMContacts(accountName, true, null);
				}

			} else {
				LogUtils.i("teacher normal load...");
				result = mDataSource.getIMContacts(accountName, true, null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			ContactsWorkPinner pinner = new ContactsWorkPinner();
			pinner.setGroupName("教\t师");
			// Duplicates are merged and selection flags reset before the group is built.
			List<ClazzWorkContact> list = uniqContact(result);
			printlist(list);
			pinner.setContactList(list);
			LogUtils.i("workPinner size=" + workPinner.size());
			// Clearing drops the old parent group too, so the new teacher group lands at index 0
			// and initData appends a fresh parent group after it.
			workPinner.clear();
			workPinner.add(0, pinner);
			LogUtils.i("teacher load, post, isSearch=" + isSearch + " key=" + key);
			LogUtils.e("-->onPostExecute1 selectItems=" + selectItems);
			loadLocalContacts(isSearch, key);
		}

		public boolean isSearch() {
			return isSearch;
		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

	}

	/**
	 * Final step of the load chain, run from LoadContacts.onPostExecute on the main thread.
	 */
	private void initData() {
		allLayout.setVisibility(View.VISIBLE);
		// Must run before the adapter is created, because it replaces mMap, mSections and
		// mPositions with new objects and appends the parent group.
		this.preparecontactList();
		L.w("initdata", ">>>>>+ size =  " + workPinner.size());
		mContactAdapter = new ContactInviteAdapter(this, workPinner, mMap, mSections, mPositions,
				mQuickAlphabeticBar);
		mContactAdapter.setUpdateHandle(updateSelectHandler);
		contactResultView.setAdapter(mContactAdapter);
		mContactAdapter.setSelectItems(selectItems);
		// Every group is expanded so all contacts are visible without a tap.
		for (int i = 0; i < workPinner.size(); i++) {
			contactResultView.expandGroup(i);
		}
		contactResultView.setOnScrollListener(mContactAdapter);
		mQuickAlphabeticBar.setVisibility(View.VISIBLE);
		isEnd = true;
	}

	/**
	 * Groups contactResult by the key GB2Alpha derives from each name, sorts the keys, and gives
	 * each key the sum of the sizes of all earlier sections as its start offset. Example: keys A
	 * with 2 contacts and B with 3 give A at 0 and B at 2. It always returns true.
	 */
	private boolean preparecontactList() {
		long st = System.currentTimeMillis();
		mSections = new ArrayList<String>();
		mMap = new HashMap<String, List<ClazzWorkContact>>();
		mPositions = new ArrayList<Integer>();
		mIndexer = new HashMap<String, Integer>();

		for (ClazzWorkContact contact : contactResult) {
			// Contacts whose names yield the same key share one section; the first contact seen
			// for a key creates its list.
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
			mIndexer.put(mSections.get(i), position);// 存入map中，key为首字母字符串，value为首字母在listview中位置
			mPositions.add(position);// 首字母在listview中位置，存入list中
			position += mMap.get(mSections.get(i)).size();// 计算下一个首字母在listview的位置
		}
		ContactsWorkPinner pinner = new ContactsWorkPinner();
		pinner.setGroupName("家\t长");
		// The parent group gets contactResult in its loaded order, not the per-letter lists in
		// mMap.
		pinner.setContactList(contactResult);
		workPinner.add(pinner);
		LogUtils.i("处理通讯录数据,preparecontactList耗时：" + (System.currentTimeMillis() - st) + "ms");
		return true;
	}

	/**
	 * Merges contacts that share a remoteId. A null input gives an empty list.
	 */
	private List<ClazzWorkContact> uniqContact(List<ClazzWorkContact> result) {
		List<ClazzWorkContact> uniqResult;
		if (result != null) {
			uniqResult = new ArrayList<ClazzWorkContact>();
		} else {
			uniqResult = new ArrayList<ClazzWorkContact>();
			return uniqResult;
		}
		HashMap<Long, ClazzWorkContact> map = new HashMap<Long, ClazzWorkContact>();
		for (ClazzWorkContact contact : result) {
			// The first contact seen for an id is kept, unless its short_dn is empty and a later
			// one has a short_dn. Example: two entries with id 5, the first with an empty short_dn
			// and the second with "x", keep the second.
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

		// Output order follows HashMap key iteration, not input order, and every kept contact is
		// marked unselected.
		for (Long key : map.keySet()) {
			ClazzWorkContact cwt = map.get(key);
			cwt.setSelected(false);
			uniqResult.add(cwt);
		}
		return uniqResult;
	}

	/**
	 * Second stage of the load chain; any parent load still running is cancelled first so only the
	 * newest result reaches initData.
	 */
	private void loadLocalContacts(boolean isSearch, String key) {
		LogUtils.d("loadLocalContacts isSearch=" + isSearch + " key=" + key);
		// 之前存在任务，取消任务
		if (null != contactsTask && contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		contactsTask = new LoadContacts();
		// Only the search flag is set; the key travels solely as the parameter, and an empty or
		// null key makes the task load the full parent list.
		if (isSearch) {
			LogUtils.d("loadLocalContacts Search mode...");
			contactsTask.setSearch(isSearch);
			contactsTask.execute(key);
		} else {
			LogUtils.d("loadLocalContacts base mode...");
			// 直接取缓存数据显示
			contactsTask.execute();
		}
	}

	/**
	 * Queries the list placed under the parent heading, stores it in contactResult and hands over
	 * to initData.
	 */
	private class LoadContacts extends AsyncTask<String, Void, List<ClazzWorkContact>> {
		private boolean isSearch = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(String... params) {
			LogUtils.i("parent isSearch=" + isSearch + " params=" + params);
			List<ClazzWorkContact> result;
			if (isSearch) {
				if (null != params && params.length > 0 && !StringUtil.isNullOrEmpty(params[0])) {
					LogUtils.i("teacher, user params to search, params[0]=" + params[0]);
					result = mDataSource.getIMContactsInviteSearch(accountName, false, params[0]);
				} else {
					LogUtils.i("parent params is null =" + params);
					result = mDataSource.getIMContacts(accountName, false, null);
				}
			} else {
				LogUtils.i("parent normal load...");
				result = mDataSource.getIMContacts(accountName, false, null);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ClazzWorkContact> result) {
			// Closes the search dialog from searchLocal; it is called for both modes.
			ProgressDialogUtils.dismissProgressBar();
			// No parents in a search empties contactResult, so the parent group shows nothing. No
			// parents in a normal load hides the content container and leaves contactResult as it
			// was.
			if (null == result || result.size() == 0) {
				if (isSearch) {
					LogUtils.i("parent search post, result is null!!");
					if (null != contactResult) {
						contactResult.clear();
					} else {
						contactResult = new ArrayList<ClazzWorkContact>();
					}
				} else {
					allLayout.setVisibility(View.GONE);
					L.e("LoadContacts", ">>>>>>>>>  LoadContacts");
				}
			} else {
				// Non-empty results are deduplicated and their selection cleared before they
				// replace contactResult.
				List<ClazzWorkContact> list = uniqContact(result);
				contactResult = list;
				printlist(list);
			}
			LogUtils.e("-->onPostExecute2 selectItems=" + String.valueOf(selectItems));
			// Runs whatever the result, so the adapter is always rebuilt from the current
			// workPinner and contactResult.
			initData();
		}

		public boolean isSearch() {
			return isSearch;
		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}
	}

	/**
	 * Logs id, name and invite flag of each contact and tolerates a null list.
	 */
	void printlist(List<ClazzWorkContact> list) {
		if (null == list) {
			LogUtils.e("-->printlist, result is null!!");
		} else {

			for (int i = 0; i < list.size(); i++) {
				ClazzWorkContact ct = list.get(i);
				LogUtils.i("i=" + i + " id=" + ct.id + " name=" + ct.name + " invite="
						+ ct.invite + "\n");
			}
		}
	}

	/**
	 * Logs the user id and type of each pending invite, tolerating a null inviteInfos or member
	 * list.
	 */
	void printInfolist() {
		if (null == inviteInfos) {
			LogUtils.e("-->printInfolist, inviteInfos is null!!");
		} else {

			List<InviteInfo> list = inviteInfos.getMemberlist();
			if (null == list) {
				LogUtils.e("-->printInfolist, inviteInfos getMemberlist is null!!");
			} else {
				for (int i = 0; i < list.size(); i++) {
					InviteInfo ct = list.get(i);
					LogUtils.i("i=" + i + " id=" + ct.getUserid() + " type=" + ct.getUsertype()
							+ "\n");
				}
			}
		}
	}

	/**
	 * Builds InviteInfos from the isSelected flags of the contacts instead of from selectItems. It
	 * reads group 0 and every per-letter list in mMap, then sends the result through sendInvite.
	 */
	private class SynInviteInfos extends AsyncTask<Integer, Void, InviteInfos> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LogUtils.i("-->SynInviteInfos 1");
		}

		@Override
		protected InviteInfos doInBackground(Integer... arg0) {

			InviteInfos ivInfos = null;
			// Returns null when the index has not been built yet; onPostExecute answers that with
			// the toast asking the user to choose people.
			if (null == mMap) {
				LogUtils.i("-->mMap is null!!");
				return ivInfos;
			}
			LogUtils.i("-->SynInviteInfos 2");
			ivInfos = new InviteInfos();
			if (null != workPinner && null != workPinner.get(0)) {
				List<ClazzWorkContact> ctList = workPinner.get(0).getContactList();
				addSelectedItems(ctList, ivInfos);
			} else {
				LogUtils.i("-->workPinner is null, or workPinner.get(0) is null no need to search!!! workPinner="
						+ String.valueOf(workPinner));
			}

			LogUtils.i("-->mMap.keySet()=" + String.valueOf(mMap.keySet()));
			for (String key : mMap.keySet()) {
				List<ClazzWorkContact> ctList = mMap.get(key);
				if (null != ctList && ctList.size() > 0) {
					addSelectedItems(ctList, ivInfos);
				} else {
					LogUtils.i("-->ctList is empty!! key=" + key);
				}
			}

			return ivInfos;
		}

		/**
		 * Each selected contact becomes one InviteInfo carrying its id as a string and its type;
		 * null arguments add nothing.
		 */
		private void addSelectedItems(List<ClazzWorkContact> ctList, InviteInfos ivInfos) {
			if (null == ctList || null == ivInfos) {
				LogUtils.i("-->ctList=" + ctList + " ivInfos=" + ivInfos + " no need to search!!!");
				return;
			}
			for (int i = 0; i < ctList.size(); i++) {
				ClazzWorkContact cwt = ctList.get(i);
				if (cwt.isSelected()) {
					LogUtils.i("-->i = 0=" + i + " userId=" + cwt.id + " userType=" + cwt.type
							+ " name=" + cwt.name);
					InviteInfo info = new InviteInfo();
					info.setUserid(cwt.id + "");
					info.setUsertype(cwt.type);
					ivInfos.getMemberlist().add(info);
				}
			}
		}

		@Override
		protected void onPostExecute(InviteInfos result) {
			if (null == result) {
				LogUtils.i("-->InviteInfos is null!!");
				Toast.makeText(ContactInviteActivity.this, "请选择要邀请的人员", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The built infos replace inviteInfos before sendInvite reads them.
				ContactInviteActivity.this.inviteInfos = result;
				printInfolist();
				sendInvite();
			}

		}

	}

}
