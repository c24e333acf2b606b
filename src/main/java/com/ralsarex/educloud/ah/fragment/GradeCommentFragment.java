/*
 * Shows a paginated list of grade and comment messages for one month, loaded from the server by
 * POST requests, with actions to open, reply to or call the sender of each message. Every load
 * goes through fetchWorkNotice, which rebuilds the shared mNoticeList that the adapter renders.
 * Month arrows, pull-to-refresh, the initial view creation and the child-changed broadcast all
 * trigger that method. It is driven by the year, month and currentStudentId fields. When
 * getLoginType() is 1 the request sends a sender-side box type and drops the student filter; any
 * other value sends the receiver-side box type. Calls show a confirm dialog and then save a call
 * record on a background task.
 */
package com.ralsarex.educloud.ah.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.GradeCommentDetailActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.InfoAboutUser;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.http.JXBean;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.CommonAdapter;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtils;
import com.ralsarex.educloud.ah.utils.T;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.utils.ViewHolder;
import com.ralsarex.educloud.ah.widget.MyCommonDialog;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshBase.Mode;
import com.ralsarex.ui.widget.PullToRefreshBase.OnRefreshListener2;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Fields are split between the top of the class and a block after fetchWorkNotice. onCreateView
 * must run before any fetch response arrives, because the callbacks touch mListView and
 * lyProgress.
 */
public class GradeCommentFragment extends BaseFragment {
	private static final String TAG = "GradeCommentFragment";
	private View mView;
	private PullToRefreshListView mListView;
	/**
	 * This is the same list object handed to the adapter. Loads mutate it in place and then call
	 * notifyDataSetChanged, so it must never be replaced with a new list.
	 */
	private List<JXBean> mNoticeList;
	private CommonAdapter<JXBean> mAdapter;
	/**
	 * Holds the last page that loaded with ret 0, and pull-up asks for the next one. A failed
	 * response leaves it unchanged, so the same page is requested again.
	 */
	private int curPageIndex = 1;
	/**
	 * These two keys name the intent extras that carry a message's id and type to the detail
	 * screen.
	 */
	public static final String KEY_WORK_NOTICE_ID = "notice_id";
	public static final String KEY_SMS_MESSAGE_TYPE = "sms_message_type";
	private SharedPreferences sp;

	/**
	 * 正确的新式的创建Fragment的方法
	 */
	public static GradeCommentFragment newInstance() {
		GradeCommentFragment f = new GradeCommentFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is created here rather than in onCreateView, so it stays alive across view
		// re-creation while the fragment lives.
		mNoticeList = new ArrayList<JXBean>();
		account = getCurAccount();

		IntentFilter filter = new IntentFilter();
		filter.addAction(JXFragment.ACTION_CHILD_CHANGED);
		// The receiver is registered against the activity in onCreate and unregistered in
		// onDestroy. Both calls depend on getActivity() being non-null at those points.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Without a "My_Student" child the last student id is kept, and the list reloads
				// from page 1.
				AccountChild accountChild = (AccountChild) intent
						.getSerializableExtra(JXFragment.EXTRA_STUDENT);
				if (accountChild != null) {
					currentStudentId = String.valueOf(accountChild.getId());
				}
				fetchWorkNotice(1, currentStudentId);
			}
		};
		if (getActivity() != null)
			getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		if (getActivity() != null)
			getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_grade_comment, container,
				false);
		mListView = (PullToRefreshListView) mView.findViewById(R.id.list);
		// The type label is set first by a ternary and then overwritten by the branch below. "3"
		// gives 评语 and "4" gives 成绩. Any other type becomes 通知 ("2") or 作业 only when
		// getLoginType() is 1, and 成绩 otherwise.
		mAdapter = new CommonAdapter<JXBean>(getActivity(), mNoticeList,
				R.layout.adapter_work_notice_item) {
			@Override
			public void convert(ViewHolder helper, final JXBean item) {
				helper.setText(R.id.messageType, item.getSmsMessageType()
						.equals("3") ? "评语" : "成绩");
				if (item.getSmsMessageType().equals("3")) {
					helper.setText(R.id.messageType, "评语");
				} else if (item.getSmsMessageType().equals("4")) {
					helper.setText(R.id.messageType, "成绩");
				} else {
					if (getLoginType() == 1) {
						if (item.getSmsMessageType().equals("2"))
							helper.setText(R.id.messageType, "通知");
						else
							helper.setText(R.id.messageType, "作业");
					} else
						helper.setText(R.id.messageType, "成绩");
				}
				helper.setText(R.id.recvTime,
						WorkNoticeFragment.dayForWeek(item.getRecvTime()));
				helper.setText(R.id.messageContent, item.getMessageContent());
				// For login type 1 the row shows the recipient under a 发给 label. Otherwise it
				// shows the sender.
				if (getLoginType() == 1) {
					helper.setText(R.id.fromOrRecv, "发给:");
					helper.setText(R.id.recvUserName, item.getRecvUserName());
				} else {
					helper.setText(R.id.sendUserName, item.getSendUserName());
				}

				helper.getView(R.id.getDetail).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {

								// Only the receiving side reports the message as read. The request
								// is fired off and the detail screen opens without waiting for it.
								if (getLoginType() != 1) {
									markRead(item);
								}

								Intent intent = new Intent();
								intent.setClass(getActivity(),
										GradeCommentDetailActivity.class);
								intent.putExtra("jxbean", item);
								intent.putExtra(KEY_WORK_NOTICE_ID, String.valueOf(item.getId()));
								intent.putExtra(KEY_SMS_MESSAGE_TYPE, item.getSmsMessageType());
								// jx_box_type tells the detail screen which box the message came
								// from: 2 for login type 1 and 1 otherwise. This matches the type
								// parameter sent by fetchWorkNotice.
								if (getLoginType() == 1) {
									intent.putExtra("jx_box_type", 2);
								} else {
									intent.putExtra("jx_box_type", 1);
								}
								getActivity().startActivity(intent);
							}
						});
				// Sender-side rows cannot reply or call, so both buttons are made invisible. They
				// keep their space in the row.
				if (getLoginType() == 1) {
					helper.setText(R.id.fromOrRecv, "发给:");
					helper.getView(R.id.reply).setVisibility(View.INVISIBLE);
					helper.getView(R.id.call).setVisibility(View.INVISIBLE);
				} else {
					helper.getView(R.id.reply).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									reply(item);
								}
							});

					// 控制呼叫按键显示 如果用户没有短号或没ShortDN全局权限则隐藏 start
					helper.getView(R.id.call).setVisibility(View.INVISIBLE);

					// The button becomes visible only when every check passes: the global
					// short-number flag is 1, the sender id is not "0", a local contact exists for
					// the current login name, and that contact has a non-empty short number.
					if (NetVclass.HAS_SHORTDN == 1) {
						String sendUsId = String.valueOf(item.getSendUserId());
						ClazzWorkContact contact = BaseApplication
								.getInstance()
								.getDataSource()
								.getContactById(account.getLoginname(),
										item.getSendUserId());

						if (!"".equals(sendUsId) && !"0".equals(sendUsId)
								&& contact != null
								&& !"".equalsIgnoreCase(contact.getShort_dn())) {
							helper.getView(R.id.call).setVisibility(
									View.VISIBLE);
						}
					}
					// 控制呼叫按键显示 如果用户没有短号或没ShortDN全局权限则隐藏 end

					helper.getView(R.id.call).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The same checks are repeated at click time, so the flag or
									// contact data is read as it is at the moment of the click. If
									// the flag is 0 or -1, a different long toast explains why
									// calling is unavailable. Any other value does nothing.
									if (NetVclass.HAS_SHORTDN == 1) {
										String sendUsId = String.valueOf(item
												.getSendUserId());
										ClazzWorkContact contact = BaseApplication
												.getInstance()
												.getDataSource()
												.getContactById(
														account.getLoginname(),
														item.getSendUserId());

										if (!"".equals(sendUsId)
												&& !"0".equals(sendUsId)
												&& contact != null
												&& !""
														.equalsIgnoreCase(contact
																.getShort_dn())) {
											askToCall(contact);
										} else {
											Toast
													.makeText(
															getActivity(),
															R.string.jx_call_disable,
															Toast.LENGTH_SHORT)
													.show();
										}
									} else {
										if (NetVclass.HAS_SHORTDN == 0) {
											T
													.showLong(
															getActivity(),
															R.string.jx_call_no_short_num);
										} else if (NetVclass.HAS_SHORTDN == -1) {
											T.showLong(
													getActivity(),
													R.string.jx_call_no_v);
										}
									}
								}
							});
				}

			}
		};
		mListView.setAdapter(mAdapter);
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The refresh handlers pass "0" for login type 1. fetchWorkNotice ignores
						// studentId in that case anyway, because it adds studentid only for other
						// login types.
						fetchWorkNotice(
								1,
								getLoginType() == 1 ? "0" : currentStudentId);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up appends the page after the last one that loaded, for example
						// page 3 after page 2 succeeded.
						fetchWorkNotice(
								curPageIndex + 1,
								getLoginType() == 1 ? "0" : currentStudentId);
					}
				});

		btnRight = (LinearLayout) mView.findViewById(R.id.btn_right);
		btnLeft = (LinearLayout) mView.findViewById(R.id.btn_left);
		lyProgress = (LinearLayout) mView.findViewById(R.id.lyProgress);
		lyProgress.setVisibility(View.GONE);

		dateText = (TextView) mView.findViewById(R.id.time_text);
		btnRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Months are zero-based like Time.month. Moving forward from 11 wraps to 0 and
				// increments the year. The right arrow hides once the current month is reached.
				month++;
				if (month == 12) {
					year++;
					month = 0;
				}
				if (year == time.year && month == time.month) {
					btnRight.setVisibility(View.INVISIBLE);
				}
				btnLeft.setVisibility(View.VISIBLE);
				dateText.setText(year + "年" + (month + 1) + "月");
				// The progress layout stays visible until the fetch callback hides it, on either
				// success or error.
				lyProgress.setVisibility(View.VISIBLE);

				fetchWorkNotice(1, getLoginType() == 1 ? "0" : currentStudentId);
			}

		});
		btnLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Moving back from 0 wraps to 11 and decrements the year. The left arrow hides on
				// reaching the oldest allowed month, canyear and canmonth.
				month--;
				if (month == -1) {
					year--;
					month = 11;
				}
				if (year == canyear && month == canmonth) {
					btnLeft.setVisibility(View.INVISIBLE);
				}
				btnRight.setVisibility(View.VISIBLE);
				dateText.setText(year + "年" + (month + 1) + "月");
				lyProgress.setVisibility(View.VISIBLE);
				fetchWorkNotice(1, getLoginType() == 1 ? "0" : currentStudentId);
			}
		});
		// 假设用户最多能查看半年以前的成绩
		time = new Time();
		time.setToNow();

		year = time.year;
		month = time.month;
		// The oldest allowed month is six months back. If the zero-based current month is 2,
		// canmonth is 8 and, since 8 is greater than 5, canyear is the previous year. If it is 8,
		// canmonth is 2 and canyear is the current year.
		canmonth = time.month > 5 ? time.month - 6 : time.month + 6;
		canyear = canmonth > 5 ? time.year - 1 : time.year;

		dateText.setText(year + "年" + (month + 1) + "月");
		// The view starts at the current month, so there is nothing later to step forward to.
		btnRight.setVisibility(View.INVISIBLE);
		sp = BaseApplication.getInstance().getSp();
		// The default child supplies the initial student id, with "0" used when there is none. The
		// broadcast receiver can replace it later.
		AccountChild defaultAccountChild = getDefaultAccountChild();
		if (defaultAccountChild != null) {
			currentStudentId = String
					.valueOf(getDefaultAccountChild().getId());
			LogUtils.d("TAG,defaultId = " + getDefaultAccountChild().getId());
		} else {
			currentStudentId = "0";
			LogUtils.e("child is null!!");
		}
		fetchWorkNotice(1, currentStudentId);

		LogUtils.e("GradeCommentFragment  --- > onResume");
		return mView;
	}

	/**
	 * Rejects a missing sender id (0) and a sender equal to the current user. It also rejects a
	 * sender with no local contact, then marks the message as replied on the server and opens a
	 * chat with the sender.
	 */
	private void reply(final JXBean jxbean) {
		if (jxbean != null) {
			if (jxbean.getSendUserId() == 0) {
				UIUtilities.showToast(getActivity(), "回复用户不存在");
				return;
			}
			if (jxbean.getSendUserId() == getCurAccount().getUserId()) {
				UIUtilities.showToast(getActivity(), "不能对自己进行回复");
				return;
			}

			String sendUsId = String.valueOf(jxbean.getSendUserId());
			ClazzWorkContact contact = BaseApplication
					.getInstance()
					.getDataSource()
					.getContactById(account.getLoginname(),
							jxbean.getSendUserId());
			if ("".equals(sendUsId) || "0".equals(sendUsId) || contact == null) {
				Toast.makeText(getActivity(), R.string.jx_reply_disable, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// The progress dialog is dismissed by either callback. The chat screen is started
			// right away, without waiting for the server response.
			ProgressDialogUtils.showProgressDialog("", getActivity(),
					true);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "messageReplied");
			// The reply request uses the default child's id, not currentStudentId, so it can
			// differ after a child-changed broadcast.
			if (getDefaultAccountChild() != null) {
				params.put("studentid", getDefaultAccountChild().getId() + "");
			} else {
				params.put("studentid", "0");
			}
			params.put("id", jxbean.getId() + "");

			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
					Consts.SERVER_messageReplied, Method.POST, params, true,
					new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							ProgressDialogUtils.dismissProgressBar();
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ProgressDialogUtils.dismissProgressBar();
						}
					});
			BaseApplication.getInstance().addToRequestQueue(mRequest,
					TAG);

			// 打开与发送者的聊天界面
			Intent intent = new Intent();
			intent.setClass(getActivity(), ChatActivity.class);
			Bundle bundle = new Bundle();
			// The chat screen receives its arguments as a nested bundle under "data". The keys
			// hold the sender id as a string, chattype 0, type 1 and the sender's name.
			bundle.putString("chatid", jxbean.getSendUserId() + "");
			bundle.putInt("chattype", 0);
			bundle.putInt("type", 1);
			bundle.putString("name", jxbean.getSendUserName());
			intent.putExtra("data", bundle);
			LogUtils.d("contact starting chat----> buddyId="
					+ jxbean.getSendUserId() + " chattype=0 name="
					+ jxbean.getSendUserName());
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Posts a messageRead command for one message and the current student. The response is only
	 * logged, and network errors are passed to StatusUtils.
	 */
	private void markRead(JXBean jxbean) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "messageRead");
		params.put("id", String.valueOf(jxbean.getId()));
		params.put("studentid", currentStudentId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_messageRead, Method.POST, params, true,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.e(" --------> comment messageRead rsp:"
								+ response.toString());
						response.optInt("result");
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, getActivity());
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,
				TAG);

	}

	/**
	 * Builds a getMessageList request for one page of 20 messages in the selected month and
	 * applies the result to the shared list. Page 1 replaces the list and later pages append to
	 * it.
	 */
	private void fetchWorkNotice(final int targetPage, final String studentId) {
		String time = null;
		// The time parameter is the year followed by a two-digit one-based month. A zero-based
		// month of 8 gives the year followed by "09", and a month of 9 gives the year followed by
		// "10".
		if (month < 9)
			time = year + "0" + String.valueOf(month + 1);
		else
			time = year + String.valueOf(month + 1);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getMessageList");
		params.put("page", String.valueOf(targetPage));
		params.put("pageSize", "20");
		params.put("time", time);
		// Login type 1 asks for box type 2 with message types 2, 3, 4 and 14 and no student
		// filter. Other logins ask for box type 1 with types 3 and 4 for the given student.
		if (getLoginType() == 1) {
			params.put("type", String.valueOf(2));
			params.put("smsMessageType", "2,3,4,14");
		} else {
			params.put("type", String.valueOf(1));
			params.put("smsMessageType", "3,4");
			params.put("studentid", studentId);
		}
		params.put("keyValue", "");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_getMessageList, Method.POST, params, true,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						mListView.onRefreshComplete();
						lyProgress.setVisibility(View.GONE);
						// The list is cleared before ret is checked, so a page-1 response with a
						// nonzero ret leaves the list empty.
						if (targetPage == 1) {
							mNoticeList.clear();
						}
						int result = response.optInt("ret");

						if (result == 0) {
							curPageIndex = targetPage;
							mNoticeList.addAll(JXBean.parseFromJson(
									response.optJSONArray("data"), ""));
							mAdapter.notifyDataSetChanged();
							// Pull-up is enabled only while the list has items. An empty result
							// allows pull-down refresh only.
							if (mNoticeList.size() > 0)
								mListView.setMode(Mode.BOTH);
							else
								mListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
						} else {
							mAdapter.notifyDataSetChanged();
							StatusUtils.handleStatus(response, getActivity());
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, getActivity());
						mListView.onRefreshComplete();
						lyProgress.setVisibility(View.GONE);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,
				TAG);
	}

	private TextView dateText;

	private LinearLayout btnLeft;
	private LinearLayout btnRight;
	private LinearLayout lyProgress;
	private Time time;
	private int year;
	private int month;
	private int canyear;
	private int canmonth;
	/**
	 * Holds the most recent call dialog so its listeners can check isShowing and dismiss it.
	 */
	private MyCommonDialog dialog;

	private AccountData account;

	private BroadcastReceiver receiver;
	/**
	 * This field is assigned nowhere in this class.
	 */
	private String type;
	private String currentStudentId;

	/**
	 * 弹出是否拨打框
	 */
	private void askToCall(final ClazzWorkContact contact) {
		// Opens a cancel or confirm dialog naming the contact. Confirming dismisses it, starts an
		// android.intent.action.CALL intent on the contact's short number, and then saves the call
		// record in the background.
		dialog = new MyCommonDialog(getActivity(), "提示消息", "是否拨打"
				+ contact.getName() + "的电话？", "取消", "确定");

		dialog.setCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

			}
		});

		dialog.setOkListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// The number comes from the contact's short_dn, so the dial string is "tel:"
				// followed by that value.
				Intent intent = new Intent("android.intent.action.CALL", Uri
						.parse("tel:" + contact.getShort_dn()));
				startActivity(intent);
				// 如果没有该联系人则不跟新记录
				if (contact != null) {
					syncSaveDailRecords(contact.getId(), contact.getName(),
							contact.getAvatar_url(), contact.getShort_dn());
				}
			}
		});
		dialog.show();

	}

	/**
	 * Asks the server for the sender's short number with a getShortno command. An empty or "0"
	 * number gives a toast. Otherwise it fills the returned user info from the local contact, if
	 * there is one, and opens the call dialog for that contact.
	 */
	private void fetchShortNum(final JXBean jxbean) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getShortno");
		params.put("id", String.valueOf(jxbean.getSendUserId()));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL,
				Method.POST, params, true, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// This response is checked under the "result" key, while the message list
						// response uses "ret".
						int result = response.optInt("result");
						if (result == 0) {
							InfoAboutUser userShortNum = InfoAboutUser
									.parseJson(response);
							if (StringUtils.isEmpty(userShortNum.getShortNum())
									|| "0".equals(userShortNum.getShortNum())) {
								Toast.makeText(getActivity(),
										R.string.jx_call_disable,
										Toast.LENGTH_SHORT).show();
								return;
							}

							ClazzWorkContact contact = BaseApplication
									.getInstance()
									.getDataSource()
									.getContactById(account.getLoginname(),
											jxbean.getSendUserId());
							userShortNum.setUserId(jxbean.getSendUserId());
							if (contact != null) {
								userShortNum.setAvatarUrl(contact
										.getAvatar_url());
								userShortNum.setUserName(contact.getName());
							}
							askToCall(contact);

						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, getActivity());
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,
				TAG);

	}

	/**
	 * Holds the latest record-saving task so that a newer save can cancel an unfinished one.
	 */
	SaveDailTask saveDailTask;

	/**
	 * 异步保存用户呼叫记录
	 */
	private void syncSaveDailRecords(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		// A task that has not finished is cancelled with interruption before the new one starts.
		// Only the latest task is tracked.
		if (saveDailTask != null
				&& saveDailTask.getStatus() != AsyncTask.Status.FINISHED) {
			saveDailTask.cancel(true);
		}
		saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal,
				short_dn);
		saveDailTask.execute();

	}

	/**
	 * 保存用户呼叫记录
	 */
	private void saveDailRecord(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		try {
			String accountName = BaseApplication.getInstance()
					.getDefaultAccount().getLoginname();
			ContentValues values = new ContentValues();
			values.put("account_name", accountName);
			values.put("records_id", userid);
			values.put("reciver", reciver);
			values.put("records_time", System.currentTimeMillis());
			values.put("reciver_avatal", reciver_avatal);
			values.put("short_dn", short_dn);

			getActivity().getContentResolver().insert(
					Ws.RecordsTable.CONTENT_URI, values);
		} catch (Exception e) {
			LogUtils.e("TAG,===s" + e.toString());
		}
	}

	/**
	 * Holds the call details so they can be saved off the main thread. doInBackground returns true
	 * whether or not the insert succeeded, because saveDailRecord swallows its own errors.
	 */
	class SaveDailTask extends AsyncTask<Void, Void, Boolean> {
		long userid;
		String reciver;
		String reciver_avatal;
		String short_dn;

		public SaveDailTask(long userid, String reciver, String reciver_avatal,
				String short_dn) {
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

	@Override
	public void onResume() {
		super.onResume();
		// The account is read again on each resume. Contact lookups in the list rows and in reply
		// use the account that is current at that point.
		account = getCurAccount();
	}
}
