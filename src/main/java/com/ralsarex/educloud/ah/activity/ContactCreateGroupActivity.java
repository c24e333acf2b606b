/*
 * Lets the user pick contacts and create a temporary group chat with them. On resume, a
 * teacher-contacts task loads and deduplicates contacts, stores them as the teacher group in
 * workPinner, and then starts a parent-contacts task. That task's result is bucketed by first
 * letter and appended as a second group, after which the list adapter and alphabet bar are set up.
 * A search reruns the same chain with a key. The Finish button posts the selection, with the
 * current user first, as a tempGroupCreate request; on success a thread row is inserted, the group
 * detail is fetched and stored, and the chat screen opens while this activity finishes.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.ralsarex.educloud.ah.activity.quickbar.ContactCreateGpAdapter;
import com.ralsarex.educloud.ah.activity.quickbar.ContactsWorkPinner;
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfPinnedHeaderListView;
import com.ralsarex.educloud.ah.activity.quickbar.GB2Alpha;
import com.ralsarex.educloud.ah.activity.quickbar.InviteInfo;
import com.ralsarex.educloud.ah.activity.quickbar.InviteInfos;
import com.ralsarex.educloud.ah.activity.quickbar.QuickAlphabeticBar;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.GroupTemp;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.provider.Ws;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen hosting the contact picker for a new temporary group; it also serves as the click
 * listener that routes the search button id.
 */
public class ContactCreateGroupActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = ContactCreateGroupActivity.class
			.getSimpleName();
	/**
	 * 家长 1 教师 2
	 **/
	public static final int CONTACT_TYPE_PARENT = 1;
	public static final int CONTACT_TYPE_TEACHER = 2;
	/**
	 * Login name of the default account, left empty when there is none; passed to every
	 * data-source contact query.
	 */
	private String accountName = "";
	private EditText edInput;
	private CopyOfPinnedHeaderListView contactResultView;
	private ContactCreateGpAdapter mContactAdapter;
	private FrameLayout allLayout;
	private Button btnSearch;
	private Button btnFinish;
	private RelativeLayout rlyImgSearch;
	/**
	 * Deduplicated parent contacts; preparecontactList buckets these by first letter, and they
	 * form the second list group.
	 */
	private List<ClazzWorkContact> contactResult = new ArrayList<ClazzWorkContact>();
	/**
	 * Header groups shown by the expandable list: the teacher task puts its group at index 0, then
	 * preparecontactList appends the parent group at index 1.
	 */
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();
	private List<String> mSections;
	/**
	 * Maps each section letter to its parent contacts; it is rebuilt together with mSections,
	 * mPositions and mIndexer on every parent load.
	 */
	private Map<String, List<ClazzWorkContact>> mMap;
	private List<Integer> mPositions;
	private Map<String, Integer> mIndexer;
	private LoadContacts contactsTask;
	private LoadTeacherContacts teacherContactsTask;
	protected DataSource mDataSource = BaseApplication.getInstance()
			.getDataSource();
	private QuickAlphabeticBar mQuickAlphabeticBar;
	private MyViewPager mViewPager;
	/**
	 * 默认加载
	 */
	private boolean isEnd = true;
	private AccountData account;
	private InviteInfos inviteInfos = new InviteInfos();
	/**
	 * Latest selection count received by updateSelectHandler; clamped to zero when a non-positive
	 * count arrives.
	 */
	private int checkTotal = 0;

	public static final int MSG_TYPE_UPDATE_SELECT = 0x1;

	/**
	 * Names of up to three chosen members other than the user, joined with 、 in sendCreateGroup
	 * and used in the invitation text built by startChat.
	 */
	private String selNames = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_invite_layout);
		if (mApp.getDefaultAccount() != null) {
			accountName = mApp.getDefaultAccount().getLoginname();
		}
		initViews();
		// Registered here and unregistered in onDestroy; each broadcast on this action invalidates
		// the adapter so the rows redraw.
		registerReceiver(receiver, new IntentFilter(
				"com.ralsarex.educloud.receiver.notifycontacts"));
		account = getCurAccount();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter exists only after the first initData, so broadcasts that arrive earlier
			// are ignored.
			if (null != mContactAdapter) {
				mContactAdapter.notifyDataSetInvalidated();
			}
		}
	};

	private void initViews() {
		setTitle(R.string.select_contacts);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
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
		mQuickAlphabeticBar
				.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {
					@Override
					public void onItemClick(String s) {
						// The bar stays hidden until initData, so mIndexer exists by the time a
						// letter can be tapped; letters that have no contacts map to null and are
						// ignored.
						if (mIndexer.get(s) != null) {
							// With two groups, the offset is applied to group 1, the parent group
							// it was computed for; with one group, it is applied to group 0, and
							// only when contactResult is non-empty.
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
		// Made visible in initData, once the section data it indexes has been built.
		mQuickAlphabeticBar.setVisibility(View.GONE);
		rlyImgSearch = (RelativeLayout) findViewById(R.id.rlyImgSearch);
		edInput = (EditText) findViewById(R.id.search_input);
		btnSearch = (Button) findViewById(R.id.btn_search);
		rlyImgSearch.setOnClickListener(searchClickListener);
		btnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.i("-->btnFinish is onclick!!");
				// At least one contact must be selected; the selection then becomes the member
				// list, and the create request goes out.
				if (null != selectItems&&selectItems.size()>0) {
					if (null == inviteInfos) {
						inviteInfos = new InviteInfos();
					}
					inviteInfos.setMemberlist(selectItems);
					printInfolist();
					sendCreateGroup();
				} else {
					LogUtils.i("-->InviteInfos is null!!");
					Toast.makeText(ContactCreateGroupActivity.this, "请选择群组成员",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Attached to the search icon area; it and the btn_search id handled in onClick both lead to
	 * searchLocal.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogUtils.i("-->Search is onclick!!");
			searchLocal();
		}
	};

	/**
	 * Selected invitees; handed to the adapter in initData, reordered and sent as the member list
	 * in sendCreateGroup, and cleared once the group detail arrives.
	 */
	private List<InviteInfo> selectItems = new ArrayList<InviteInfo>();
	private Handler updateSelectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtils.i("-->updateSelectHandler, what="+msg.what+" arg1="+msg.arg1);
			switch (msg.what) {
			case MSG_TYPE_UPDATE_SELECT:
				// arg1 carries the selected count; for example, arg1=3 gives the finish text
				// followed by (3), while 0 or a negative value restores the plain label.
				checkTotal = msg.arg1;
				if (checkTotal <= 0) {
					checkTotal = 0;
					btnFinish.setText(R.string.finish);
				} else {
					btnFinish
							.setText(getResources().getString(R.string.finish)
									+ "(" + checkTotal + ")");
				}
				break;
			}

		};
	};

	/**
	 * 监听相应事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_search:
			LogUtils.e("-->2222Search btn is onclick!! selectItems="+selectItems);
			searchLocal();
			break;
		}
	}

	/**
	 * 本地查询
	 */
	private void searchLocal() {
		// A non-empty key shows a progress dialog, which LoadContacts.onPostExecute dismisses at
		// the end of the load chain; an empty key reloads the full lists without a dialog.
		String key = edInput.getText().toString();
		LogUtils.i("invite, search key=" + key);
		if (!StringUtil.isNullOrEmpty(key)) {
			ProgressDialogUtils.showProgressDialog(getResources().getString(
					R.string.search_progress), this, false);
			loadLocalTeacherContacts(true, key);
		} else {
			loadLocalTeacherContacts(false, null);
		}
	}

	private void convertUsType(AccountData account){
		int usType = 1;
		switch (account.getUserType()) {
		case 1: // teacher
		case 3: // VG
			usType = 1;
			break;
		default:
			break;
		}
		LogUtils.e("invalid usType!! usType=" + usType);
	}
	/**
	 * Builds the member list with the current user first and posts tempGroupCreate. The progress
	 * dialog shown here stays open on success through updateGroups and getTempGroupInfo, and is
	 * dismissed on each failure path.
	 */
	private void sendCreateGroup() {
		HashMap<String, String> params = new HashMap<String, String>();
		if (null == selectItems) {
			LogUtils.d("sendCreateGroup, selectItems is null, can not send request");
			return;
		}
		account = getCurAccount();
		if (null == account) {
			account = getCurAccount();
		}
		if (null != account) {
			ProgressDialogUtils.showProgressDialog(getResources().getString(
					R.string.create_group_progress), this, false);
			String myId = String.valueOf(account.getUserId()) ;
			String ids = myId+",";
			// Reset so that a second attempt does not append to names from an earlier one.
			selNames = "";
			int index = 0;
			boolean hasSelf = false;
			LogUtils.i("account.getUserId()="+account.getUserId()+" accountName="+accountName+" hasSelf="+hasSelf);
			
			for (int i = 0; i < selectItems.size(); i++) {
				InviteInfo item = selectItems.get(i);
				// Only the first entry whose id matches the account's user id is recorded as self,
				// along with its index.
				if (!hasSelf) {
					if (item.getUserid().equals(String.valueOf(account.getUserId()))) {
						LogUtils.e("has select self!!");
						hasSelf = true;
						index = i;
					}
				}
				LogUtils.i("id=" + item.getUserid() + " name=" + item.getName()+" hasSelf="+hasSelf+" index="+index);
				
				if (i > 0) {
					ids += ",";
				}
				// Self never adds to selNames, and names come only from indices 0 to 2. For a
				// selection of A, self, B, C, the result is A、B: index 1 is skipped as self, and C
				// sits at index 3.
				if (!myId.equals(item.getUserid())) {
					ids += item.getUserid();
					if (i <= 2) {
						selNames = selNames + (selNames.length() > 0 ? "、" : "") + item.getName();
					}
				}
			}
			
			if (hasSelf) { //已经选择自己，把自己放到第一位
				// Moving self to index 0 keeps the relative order of the other members; if self is
				// already first, nothing moves.
				if (0 != index) {
					InviteInfo item = selectItems.get(index);
					selectItems.remove(index);
					selectItems.add(0, item);
				}
			} else { // 尚未选择自己
				try {
					// Self is read from the local contact store and inserted at index 0; if the
					// lookup throws, or returns null so that reading its fields throws, the
					// request is sent without self.
					ClazzWorkContact mycontact = mDataSource.getIMContactsById(
							accountName, account.getUserId());
					InviteInfo item = new InviteInfo();
					item.setUserid(String.valueOf(mycontact.id));
					item.setName(mycontact.name);
					item.setUsertype(mycontact.type);
					selectItems.add(0, item);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			if (null == inviteInfos) {
				inviteInfos = new InviteInfos();
			}
			// Set after the reordering above, so the serialised member list starts with the user.
			inviteInfos.setMemberlist(selectItems);
			params.put("commandtype", "tempGroupCreate");
			params.put("groupname", "");
			params.put("memberlist", inviteInfos.toStringWithNames());
	
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
					Consts.SERVER_URL_TEST, Request.Method.POST, params, true,
					new Response.Listener<JSONObject>() {
	
						@Override
						public void onResponse(JSONObject response) {
							// On result 1 the dialog stays open, because updateGroups continues
							// the flow with a detail request; any other code closes it and is
							// passed to StatusUtils.
							int resultCode = response.optInt("result");
							if (resultCode == 1) {
								LogUtils.d("tempGroupCreate suceed");
								int groupId = response.optInt("groupid");
								String groupName = response.optString("groupname");
								GroupTemp group = new GroupTemp();
								group.setGroupid(groupId);
								group.setGroupname(groupName);
								updateGroups(group);
								Toast.makeText(ContactCreateGroupActivity.this,
										R.string.create_group_sucess,
										Toast.LENGTH_SHORT).show();
							} else {
								ProgressDialogUtils.dismissProgressBar();
								StatusUtils.handleStatus(response,
										ContactCreateGroupActivity.this);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ProgressDialogUtils.dismissProgressBar();
							Toast.makeText(ContactCreateGroupActivity.this,
									"网络异常", Toast.LENGTH_SHORT).show();
							LogUtils.d("sendCreateGroup failed");
						}
					});
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		} else { // 当account为null时，取不到myid，无法发送请求
			LogUtils.d("sendCreateGroup, account is null, can not send request");
		}
		
	}

	/**
	 * 启动聊天页面
	 * 
	 * @param gp
	 */
	private void startChat(ClazzWorkContactGroup gp) {
		// Opens the chat screen for the new group and then finishes this activity. The chat id
		// uses the same 1034 prefix as the thread row in updateGroups and the detail request, so
		// all three refer to one id.
		Intent intent = new Intent();
		intent.setClass(this, ChatActivity.class);
		Bundle bundle = new Bundle();
		/** buddyid带前缀 */
		String chatId = "1034" + gp.group_id;
		bundle.putString("chatid", chatId);
		bundle.putInt("chattype", 1);
		bundle.putInt("type", 5);
		/** 群名字 */
		bundle.putString("name", gp.group_name);
		String info = "";
		// More than three members gives the form naming selNames plus the total count, such as A、B
		// and 5 people; three or fewer gives the shorter form listing only selNames.
		if (gp.group_members_count > 3) {
			info = "你邀请" + selNames + "等" + gp.group_members_count + "人加入了群聊。";
		} else {
			info = "你邀请 " + selNames + " 加入了群聊。";
		}
		// The same text is saved to preferences under the chat id and user id before it is put in
		// the bundle.
		saveGpControlInfo(chatId, info);
		bundle.putString("info", info);
		bundle.putBoolean("newtmpgp", true);
		intent.putExtra("data", bundle);
		LogUtils.d("create group starting chat----> buddyId="
				+ gp.group_id + " chattype=1 type=5 info =" + info);
		startActivity(intent);
		finish();
	}

	/**
	 * Reached only via startChat after sendCreateGroup found account non-null, which the key built
	 * here depends on.
	 */
	private void saveGpControlInfo(String groupId, String info) {
		SharedPreferences sp = BaseApplication.getInstance().getSp();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("tempGroup_out_" + groupId + "_"
				+ account.getUserId(), info);
		// commit writes synchronously, so the text is stored before ChatActivity starts.
		editor.commit();
	}

	/**
	 * 增加群组 到SQL数据库
	 * 
	 * @param group
	 */
	private void updateGroups(GroupTemp group) {
		// Inserts a thread row for the new group, then sets a per-user flag and requests the group
		// detail; a failed insert is only logged, and the flow still continues.
		LogUtils.d("updateGroups >>>>>>>>>>>>>>>>>>> add create group Groupid"
				+ group.getGroupid());
		String loginName = getAccountName();
		try {
			ContentValues cv = new ContentValues();
			cv.put("buddy_id", "1034" + group.getGroupid());
			cv.put("body", "");
			cv.put("type", 1);
			cv.put("is_inbound", 0);
			cv.put("sent_time", System.currentTimeMillis());
			cv.put("account_name", loginName);
			cv.put("chat_type", 1);
			cv.put("thread_type", 5);
			cv.put("outbound_status", 1);
			cv.put("org_name", group.getGroupname());
			getContentResolver().insert(Ws.ThreadTable.CONTENT_URI, cv);
			LogUtils.d("updateGroups>>>>>>>>>>>>>>>>>>> 添加临时群成功 BUDDY_ID="
					+ group.getGroupid() + " ACCOUNT_NAME=" + loginName);
			// Sent only after a successful insert, so listeners of thread changes can reload.
			sendBroadcast(new Intent("com.ralsarex.educloud.ah.threadtable.changed"));
		} catch (Exception e) {
			LogUtils.d("updateGroups>>>>>>>>>>>>>>>>>>> 添加临时群失败");
		}
		if (null != account) {
			SharedPreferences sp = BaseApplication.getInstance().getSp();
			SharedPreferences.Editor editor = sp.edit();
			// Flag stored as the string 1 under tempGroup plus the user id.
			editor.putString("tempGroup" + account.getUserId(),
					String.valueOf(1));
			editor.commit();
		}
		getTempGroupInfo(group);
	}

	private void getTempGroupInfo(final GroupTemp group) {
		// Reuses the dialog still open from sendCreateGroup, changing only its message.
		ProgressDialogUtils.setDialogMsg(getResources().getString(
				R.string.update_group_info));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getTempGroupDetail");
		params.put("groupid", "1034" + group.getGroupid());
		// hasProcess is reset before each detail request, so the error path below is handled at
		// most once for this request, even if the error callback fires again.
		mApp.hasProcess = false;
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL_TEST, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int resultCode = response.optInt("result");
						if (resultCode == 1) {
							LogUtils.d("getTempGroups suceed");
							ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
							groupItem.group_name = response
									.optString("groupname");
							JSONArray array = response.optJSONArray("data");
							if (null != array && array.length() > 0) {
								// Member count is the length of the data array, or zero when the
								// array is absent or empty; startChat uses it to choose the
								// invitation text.
								groupItem.group_members_count = array.length();
							} else {
								groupItem.group_members_count = 0;
							}
							groupItem.type = 1;
							groupItem.group_id = group.getGroupid();
							groupItem.school_name = "";
							// The selection is cleared and the adapter invalidated before the chat
							// opens, so no contact stays checked.
							selectItems.clear();
							if (null != mContactAdapter) {
								mContactAdapter.notifyDataSetInvalidated();
							}
							try {

								// A failed local insert is only printed; the chat still opens.
								DataSource dataSource = mApp.getDataSource();
								dataSource.insertContactGroup(
										getAccountName(), groupItem);
							} catch (Exception e) {
								e.printStackTrace();
							}

							ProgressDialogUtils.dismissProgressBar();
							Toast.makeText(ContactCreateGroupActivity.this,
									R.string.update_group_info_finish,
									Toast.LENGTH_SHORT).show();
							startChat(groupItem);
						} else {
							ProgressDialogUtils.dismissProgressBar();
							StatusUtils.handleStatus(response,
									ContactCreateGroupActivity.this);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						Toast.makeText(ContactCreateGroupActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
						LogUtils.d("getTempGroupInfo failed");
						if (!mApp.hasProcess) {
							mApp.hasProcess = true;
						} else {
							LogUtils.d("sendCreateGroup has process no need to process!!");
						}

					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 获取群详情失败时，在本地写入测试用的临时群
	 * 
	 * @param group
	 */
	private void testcode(final GroupTemp group) {
		LogUtils.e("----> testcode, temp group");
		ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
		groupItem.group_name = "临时群组测试1";
		groupItem.group_members_count = 3;
		groupItem.group_id = group.getGroupid();
		groupItem.type = 1;
		groupItem.school_name = "";
		selectItems.clear();
		if (null != mContactAdapter) {
			mContactAdapter.notifyDataSetInvalidated();
		}
		try {

			DataSource dataSource = mApp.getDataSource();
			dataSource.insertContactGroup(getAccountName(), groupItem);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ProgressDialogUtils.dismissProgressBar();
		Toast.makeText(ContactCreateGroupActivity.this,
				R.string.create_group_sucess, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still open, for example when the screen is left during a request, and
		// releases the receiver registered in onCreate.
		ProgressDialogUtils.dismissProgressBar();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (null == selectItems) {
			LogUtils.e("onNewIntent, renew selectItems!!");
		} else {
			LogUtils.i("onNewIntent, clear selectItems!!!! size="
					+ selectItems.size());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null == selectItems) {
			selectItems = new ArrayList<InviteInfo>();
			LogUtils.e("onResume, renew selectItems!!");
		} else {
			LogUtils.i("onResume, size =" + selectItems.size());
		}
		// Loads only while no groups are present, so coming back to the screen keeps the existing
		// list; posting runs the load after onResume returns.
		if (workPinner.size() < 1 && isEnd) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadLocalTeacherContacts(false, null);
				}
			});
		}
	}

	/**
	 * 加载本地的通讯录信息
	 * 
	 * @param isSearch
	 * @param key
	 */
	private void loadLocalTeacherContacts(boolean isSearch, String key) {
		// Always starts with the teacher task, which then chains to the parent task. Both running
		// tasks are cancelled first, and AsyncTask skips onPostExecute for a cancelled task, so a
		// stale load cannot write into workPinner or rebuild the adapter.
		LogUtils.d("loadLocalTeacherContacts isSearch=" + isSearch
				+ " key=" + key);
		if ((null != teacherContactsTask)
				&& (teacherContactsTask.getStatus() != AsyncTask.Status.FINISHED)) {
			teacherContactsTask.cancel(true);
		}
		if (null != contactsTask
				&& contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		teacherContactsTask = new LoadTeacherContacts();
		if (isSearch) {
			LogUtils.d("loadLocalTeacherContacts Search mode....");
			// In search mode the key goes both into the field and into the execute argument;
			// doInBackground checks the field first.
			teacherContactsTask.setSearch(isSearch);
			teacherContactsTask.setKey(key);
			teacherContactsTask.execute(key);
		} else {
			LogUtils.d("loadLocalTeacherContacts base mode....");
			teacherContactsTask.execute();
		}
	}

	/**
	 * Runs at the end of each parent load and builds a fresh adapter from the current groups and
	 * index tables. The adapter receives the selection list, account and count handler, and every
	 * group is expanded so all contacts show.
	 */
	private void initData() {
		allLayout.setVisibility(View.VISIBLE);
		preparecontactList();

		L.w("initdata", ">>>>>+ size =  " + workPinner.size());
		mContactAdapter = new ContactCreateGpAdapter(
				ContactCreateGroupActivity.this, workPinner, mMap, mSections,
				mPositions, mQuickAlphabeticBar);
		mContactAdapter.setUpdateHandle(updateSelectHandler);
		contactResultView.setAdapter(mContactAdapter);
		mContactAdapter.setSelectItems(selectItems);
		mContactAdapter.setAccount(account);
		for (int i = 0; i < workPinner.size(); i++) {
			contactResultView.expandGroup(i);
		}

		contactResultView.setOnScrollListener(mContactAdapter);
		mQuickAlphabeticBar.setVisibility(View.VISIBLE);
		isEnd = true;
	}

	/**
	 * This appends to workPinner without clearing it. That is only correct because the teacher
	 * task has already cleared the list and left just the teacher group in it.
	 */
	private boolean preparecontactList() {
		long st = System.currentTimeMillis();
		mSections = new ArrayList<String>();
		mMap = new HashMap<String, List<ClazzWorkContact>>();
		mPositions = new ArrayList<Integer>();
		mIndexer = new HashMap<String, Integer>();
		for (ClazzWorkContact contact : contactResult) {
			// Each contact is bucketed by the GB2Alpha result for its name; sections keep
			// first-seen order until the sort below.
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

		// The jump table holds offsets inside the parent list only. Sections are sorted, and
		// each offset is the sum of the sizes of the sections before it. For example, with A
		// holding 2 contacts, B holding 3 and D holding 1, the result is A→0, B→2, D→5.
		int position = 0;
		for (int i = 0; i < mSections.size(); i++) {
			mIndexer.put(mSections.get(i), position);// 存入map中，key为首字母字符串，value为首字母在listview中位置
			mPositions.add(position);// 首字母在listview中位置，存入list中
			position += mMap.get(mSections.get(i)).size();// 计算下一个首字母在listview的位置
		}

		ContactsWorkPinner pinner = new ContactsWorkPinner();
		pinner.setGroupName("家\t长");
		pinner.setContactList(contactResult);
		workPinner.add(pinner);
		LogUtils.i("处理通讯录数据,preparecontactList耗时："
				+ (System.currentTimeMillis() - st) + "ms");
		return true;
	}

	/**
	 * Keeps one contact per remoteId: the first seen, unless it has no short_dn and a later
	 * duplicate has one. Two entries with remoteId 7, the first without short_dn and the second
	 * with one, keep the second. Output follows HashMap iteration order rather than input order,
	 * every kept contact is marked unselected, and null input gives an empty list.
	 */
	private List<ClazzWorkContact> uniqContact(List<ClazzWorkContact> result) {
		List<ClazzWorkContact> uniqResult;
		if (null != result) {
			uniqResult = new ArrayList<ClazzWorkContact>();
			HashMap<Long, ClazzWorkContact> map = new HashMap<Long, ClazzWorkContact>();
			for (ClazzWorkContact contact : result) {
				if (map.containsKey(contact.remoteId)) {
					ClazzWorkContact con = map.get(contact.remoteId);
					// 替换条件：现有的short_dn为空，新的short_dn不为空
					if (StringUtil.isNullOrEmpty(con.short_dn)
							&& (!StringUtil.isNullOrEmpty(contact.short_dn))) {
						map.remove(contact.remoteId);
						map.put(contact.remoteId, contact);
					}

				} else {
					map.put(contact.remoteId, contact);
				}
			}
			for (Long key : map.keySet()) {
				ClazzWorkContact cwt = map.get(key);
				cwt.setSelected(false);
				uniqResult.add(cwt);
			}
		} else {
			uniqResult = new ArrayList<ClazzWorkContact>();
		}
		return uniqResult;
	}

	/**
	 * Second step of the load chain, started from LoadTeacherContacts.onPostExecute with the same
	 * search flag and key; only a running parent task is cancelled here.
	 */
	private void loadLocalContacts(boolean isSearch, String key) {
		LogUtils.d("loadLocalContacts isSearch=" + isSearch + " key="
				+ key);
		if (null != contactsTask
				&& contactsTask.getStatus() != AsyncTask.Status.FINISHED) {
			contactsTask.cancel(true);
		}
		contactsTask = new LoadContacts();
		if (isSearch) {
			LogUtils.d("loadLocalContacts Search mode...");
			contactsTask.setSearch(isSearch);
			contactsTask.execute(key);
		} else {
			LogUtils.d("loadLocalContacts base mode...");
			contactsTask.execute();
		}

	}

	/**
	 * Loads parent contacts, queried with the false flag, off the main thread; onPostExecute ends
	 * the chain by dismissing the search dialog and calling initData.
	 */
	private class LoadContacts extends
	AsyncTask<String, Void, List<ClazzWorkContact>> {
		private boolean isSearch = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(String... params) {
			LogUtils.i("parent isSearch=" + isSearch + " params="
					+ params);
			List<ClazzWorkContact> result;
			if (isSearch) {
				if ((params != null) && (params.length > 0)
						&& !StringUtil.isNullOrEmpty(params[0])) {
					LogUtils.i("teacher, user params to search, params[0]="
							+ params[0]);
					// A search with a null, empty or missing argument falls back to the full
					// parent list.
					result = mDataSource.getIMContactsByKey(accountName, false, params[0]);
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
			ProgressDialogUtils.dismissProgressBar();
			// An empty search result clears contactResult so the parent group shows nothing;
			// initData runs whatever the result.
			if (result == null || result.size() == 0) {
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
				// Only a non-empty result replaces contactResult, and it is deduplicated first.
				List<ClazzWorkContact> list = uniqContact(result);
				contactResult = list;
				printlist(list);
			}
			LogUtils.e("-->onPostExecute2 selectItems="+String.valueOf(selectItems));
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
	 * 加载教师本地数据库
	 */
	private class LoadTeacherContacts extends
			AsyncTask<String, Void, List<ClazzWorkContact>> {
		/**
		 * Teacher contacts are queried with the true flag; the search flag and key are set before
		 * execute and handed on to the parent task in onPostExecute.
		 */
		private boolean isSearch = false;
		private String key;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LogUtils.i("teacher, onPreExecute, isSearch=" + isSearch
					+ " key=" + key);
		}

		@Override
		protected List<ClazzWorkContact> doInBackground(String... params) {
			LogUtils.i("isSearch=" + isSearch + " params=" + params
					+ " key=" + key);
			List<ClazzWorkContact> result;
			if (isSearch) {
				// The key field takes precedence over the execute argument; with neither, a search
				// falls back to the full teacher list.
				if (!StringUtil.isNullOrEmpty(key)) {
					LogUtils.i("teacher, user key to search, key=" + key);
					result = mDataSource.getIMContactsByKey(accountName, true, key);
				} else if ((params != null) && (params.length > 0)){
					LogUtils.i("teacher, user params to search, params[0]=" + params[0]);
					result = mDataSource.getIMContactsByKey(accountName, true, params[0]);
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
			// Builds the teacher group from the deduplicated result, which is an empty list when
			// the query returned null. It then replaces all of workPinner with that group, so
			// preparecontactList appends the parent group right after it.
			ContactsWorkPinner pinner = new ContactsWorkPinner();
			pinner.setGroupName("教\t师");
			List<ClazzWorkContact> list = uniqContact(result);
			printlist(list);
			pinner.setContactList(list);
			LogUtils.i("workPinner size="+workPinner.size());
			workPinner.clear();
			workPinner.add(0, pinner);
			LogUtils.i("teacher load, post, isSearch=" + isSearch + " key=" + key);
			LogUtils.e("-->onPostExecute1 selectItems="+String.valueOf(selectItems));
			// Chains the parent load in the same mode; the adapter is rebuilt only when that task
			// finishes.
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
	 * Logs id, name and invite flag for each contact, or an error line for null.
	 */
	void printlist(List<ClazzWorkContact> list){
		if (null == list) {
			LogUtils.e("-->printlist, result is null!!");
		} else {
			for (int i = 0; i < list.size(); i++) {
				ClazzWorkContact ct = list.get(i);
				LogUtils.i("i="+i+" id="+ct.id+" name="+ct.name+" invite="+ct.invite+"\n");
			}
		}
	}
	/**
	 * Logs id and user type of each member in inviteInfos, checking both the holder and its list
	 * for null.
	 */
	void printInfolist(){
		if (null == inviteInfos) {
			LogUtils.e("-->printInfolist, inviteInfos is null!!");
		} else {
			List<InviteInfo> list = inviteInfos.getMemberlist();
			if (null == list) {
				LogUtils.e("-->printInfolist, inviteInfos getMemberlist is null!!");
			} else {
				for (int i = 0; i < list.size(); i++) {
					InviteInfo ct = list.get(i);
					LogUtils.i("i="+i+" id="+ct.getUserid()+" type="+ct.getUsertype()+"\n");
				}
			}
		}
	}
}
