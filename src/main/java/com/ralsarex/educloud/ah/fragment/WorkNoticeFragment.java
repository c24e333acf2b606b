/*
 * Shows a paged, month-by-month list of school messages fetched from the server with Volley POST
 * requests. For login type 1 the list holds replies; for other logins it holds notices and
 * homework for the selected child. The arrow buttons change the year and month fields, which
 * fetchWorkNotice reads to build its time parameter. Pulling down reloads page 1 and pulling up
 * asks for the page after curPageIndex. A broadcast receiver switches the student and reloads, and
 * each row can open the message, start a reply chat, or call the sender's short number through a
 * confirmation dialog.
 */
package com.ralsarex.educloud.ah.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.WorkNoticeDetailActivity;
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
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Several fields are shared between the click handlers and the network callbacks: year and month
 * pick the month that every fetch requests, canyear and canmonth mark the earliest month the left
 * arrow may reach, and curPageIndex is the last page loaded successfully.
 */
@SuppressLint("SimpleDateFormat")
public class WorkNoticeFragment extends BaseFragment {
    /**
     * Carries the notice id, as a string, in the intent that opens WorkNoticeDetailActivity.
     */
    public static final String KEY_WORK_NOTICE_ID = "notice_id";
    /**
     * The adapter holds this same list object, so it is cleared and appended to in place and never
     * replaced.
     */
    private List<JXBean> mNoticeList;

    public static final String KEY_SMS_MESSAGE_TYPE = "sms_message_type";

    public static final String KEY_TYPE = "type";

    private LinearLayout btnLeft;
    private LinearLayout btnRight;
    private LinearLayout lyProgress;
    private TextView dateText;
    /**
     * Zero-based month (0 to 11), matching Time.month; the label and the request both add 1 to it.
     */
    private int year ;
	private int month;
	private int canyear;
	private int canmonth;
	private Time time;
	private PullToRefreshListView mListView;
	private CommonAdapter<JXBean> mAdapter;
	private View mView;
	private AccountData account;
	/**
	 * Only a successful response updates this, so a failed pull-up asks for the same next page
	 * again.
	 */
	private int curPageIndex = 1;
    /**
     * Sent as studentid for logins other than type 1; it is "0" when there is no default child.
     */
    private String currentStudentId;
    private BroadcastReceiver receiver;
    private MyCommonDialog dialog;
    /**
     * Holds the most recent call-record task so that a newer call can cancel it if it has not
     * finished.
     */
    SaveDailTask saveDailTask;
    private static final String TAG = "WorkNoticeFragment";
    /**
     * DateFormat.parse(String) reads from the start of the text, so a receive time with a
     * time-of-day after the date still parses.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    public static WorkNoticeFragment newInstance() {
        WorkNoticeFragment fragment = new WorkNoticeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because the adapter built there wraps this list.
        mNoticeList = new ArrayList<JXBean>();
        account = getCurAccount();
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JXFragment.ACTION_CHILD_CHANGED);
		// When the selected child changes, the new child's id becomes currentStudentId and page 1
		// is reloaded. If the extra is missing or is not an AccountChild, the previous id is kept
		// but the reload still happens.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Object child = null;
				try {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						child = extras.getSerializable(JXFragment.EXTRA_STUDENT);
					}
				} catch (RuntimeException e) {
					LogUtils.e("read My_Student failed: " + e.toString());
				}
				if (child instanceof AccountChild) {
					currentStudentId = String.valueOf(((AccountChild) child).getId());

				}
				fetchWorkNotice(1,currentStudentId);
			}
		};
		if (receiver!= null) {
			getActivity().registerReceiver(receiver, intentFilter);
		}
    }
    
    @Override
    public void onDestroy() {
    	if (getActivity()!=null) {
    		// Pairs with the registration in onCreate. The receiver is removed only when the
    		// fragment is still attached to an activity.
    		getActivity().unregisterReceiver(receiver);
		}
    	super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_work_notice, container, false);
        mListView = (PullToRefreshListView) mView.findViewById(R.id.list);
        mListView.setAdapter(mAdapter = new CommonAdapter<JXBean>(getActivity(),
                mNoticeList, R.layout.adapter_work_notice_item) {

            @Override
            public void convert(ViewHolder helper, final JXBean item) {
            	// Maps the server's message-type codes to labels: "2" is a notice, "14" is
            	// homework and "6" is a reply. Any other code sets no label.
            	if (item.getSmsMessageType().equals("2")) {
					helper.setText(R.id.messageType, "通知");
				} else if (item.getSmsMessageType().equals("14")) {
					helper.setText(R.id.messageType, "作业");
				} else if (item.getSmsMessageType().equals("6")) {
					helper.setText(R.id.messageType, "回复");
				}
            	
                // dayForWeek turns the receive date into a label with the weekday first, then the
                // month and day.
                helper.setText(R.id.recvTime, dayForWeek(item.getRecvTime()));
                helper.setText(R.id.messageContent, item.getMessageContent());
                helper.setText(R.id.sendUserName, item.getSendUserName());
                helper.getView(R.id.getDetail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Only logins other than type 1 report the message as read before it is
                    	// opened.
                    	if (getLoginType() != 1) {
							markRead(item);
						}
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WorkNoticeDetailActivity.class);
                        intent.putExtra(
                        		"jxbean", item);
                        intent.putExtra(KEY_WORK_NOTICE_ID, String.valueOf(item.getId()));
                        intent.putExtra(KEY_SMS_MESSAGE_TYPE, item.getSmsMessageType());
                        // The box type sent here follows the type parameter used in
                        // fetchWorkNotice: 3 for login type 1 and 1 otherwise.
                        if (getLoginType() == 1) {
                            intent.putExtra("jx_box_type", 3);
                        } else {
                            intent.putExtra("jx_box_type", 1);
                        }
                        getActivity().startActivity(intent);
                    }


                });

                helper.getView(R.id.reply).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reply(item);
                    }
                });
                
                // The button is hidden first on every bind, so a reused row does not keep it
                // visible. It is shown again only when short numbers are enabled and the local
                // contact for the sender has a non-empty short number.
                helper.getView(R.id.call).setVisibility(View.INVISIBLE);
				if (NetVclass.HAS_SHORTDN == 1) {
					String sendUsId = String.valueOf(item.getSendUserId());
					ClazzWorkContact contact = BaseApplication
							.getInstance()
							.getDataSource()
							.getContactById(
									account
											.getLoginname(),
									item.getSendUserId());

					// The empty branch leaves the button hidden when the sender id is empty or
					// "0", or when no contact or short number exists.
					if ("".equals(sendUsId) || "0".equals(sendUsId)
							|| contact == null
							|| "".equalsIgnoreCase(contact.getShort_dn())) {
					} else {

						helper.getView(R.id.call).setVisibility(
								View.VISIBLE);

					}

				}
				
			   // The click repeats the checks from binding. For HAS_SHORTDN 0 and -1 it explains
			   // why calling is unavailable, each value with its own message.
			   helper.getView(R.id.call).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (NetVclass.HAS_SHORTDN == 1) {
								String sendUsId = String.valueOf(item.getSendUserId());
								ClazzWorkContact contact = BaseApplication
										.getInstance()
										.getDataSource()
										.getContactById(
												account
														.getLoginname(),
												item.getSendUserId());

								if ("".equals(sendUsId) || "0".equals(sendUsId)
										|| contact == null || "".equalsIgnoreCase(contact.getShort_dn())) {
									Toast.makeText(getActivity(),
											R.string.jx_call_disable,
											Toast.LENGTH_SHORT).show();
								}
								else
									askToCall(contact);	
							
							}
							else if (NetVclass.HAS_SHORTDN == 0) {
								T.showLong(getActivity(),
										R.string.jx_call_no_short_num);
							} else if (NetVclass.HAS_SHORTDN == -1) {
								T.showLong(getActivity(),
										R.string.jx_call_no_v);
							}
							
						}
					});
            }
        });

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Login type 1 always queries with student "0".
                fetchWorkNotice(1,getLoginType() == 1 ? "0" : currentStudentId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last successful one. Pull-up is only enabled once
                // the list is non-empty.
                fetchWorkNotice(curPageIndex + 1,getLoginType() == 1 ? "0" : currentStudentId);
            }
        });

        btnRight = (LinearLayout) mView.findViewById(R.id.btn_right);
		btnLeft = (LinearLayout) mView.findViewById(R.id.btn_left);
		lyProgress=(LinearLayout) mView.findViewById(R.id.lyProgress);
		lyProgress.setVisibility(View.GONE);
		dateText = (TextView) mView.findViewById(R.id.time_text);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving forward past December wraps the month: month 11 plus 1 gives 12, which
				// becomes month 0 of the next year. The right arrow hides once the current month
				// is reached.
				month++;
				if (month == 12) {
					year += 1;
					month = 0;
				}
				// time is assigned later in onCreateView, but before any click can happen.
				if (year == (time.year) && month == (time.month)) {
					btnRight.setVisibility(View.INVISIBLE);
				}
				btnLeft.setVisibility(View.VISIBLE);
				dateText.setText(year + "年" + (month + 1) + "月");
				lyProgress.setVisibility(View.VISIBLE);
				// Every month change restarts at page 1, and that response clears the old rows.
				fetchWorkNotice(1,getLoginType() == 1 ? "0" : currentStudentId);
			}
		});
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving back before January wraps to month 11 of the previous year. The left
				// arrow hides on reaching canyear and canmonth.
				month--;
				if (month == -1) {
					year -= 1;
					month = 11;
				}
				if (year == canyear && month == canmonth) {
					btnLeft.setVisibility(View.INVISIBLE);
				}
				btnRight.setVisibility(View.VISIBLE);

				dateText.setText(year + "年" + (month + 1) + "月");
				lyProgress.setVisibility(View.VISIBLE);
				fetchWorkNotice(1,getLoginType() == 1 ? "0" : currentStudentId);
			}
		});
		time = new Time();
		time.setToNow();// 取得系统时间。
		year = time.year;
		month = time.month;
		// 此处用于计算向左滑动时能滑动到的最早年月
		if (time.month > 5) {
			// The earliest month is six months back. For example, in July (month 6) canmonth is 0
			// in the same year. In March (month 2) canmonth is 8, and since that is above 5,
			// canyear is the previous year.
			canmonth = time.month - 6;
		} else {
			canmonth = time.month + 6;
		}
		if (canmonth > 5) {
			canyear = time.year - 1;
		} else {
			canyear = time.year;
		}
		// 动态初始化时间
		dateText.setText(year + "年" + (month + 1) + "月");
		// 初始化时 右箭头不显示
		btnRight.setVisibility(View.INVISIBLE);

        account = getCurAccount();
        // Without a default child, requests use student "0".
        AccountChild child = getDefaultAccountChild();
		if (child!=null) {
			currentStudentId = String.valueOf(getDefaultAccountChild().getId());
			LogUtils.d("defaultId = "+getDefaultAccountChild().getId());
		} else {
			currentStudentId = "0";
			LogUtils.e("child is null!!");
		}
		// This first load uses currentStudentId directly. fetchWorkNotice still substitutes "0"
		// for login type 1.
		fetchWorkNotice(1,currentStudentId);
		LogUtils.e("WorkNoticeFragment  --- > onResume");
        return mView;
    }

    /**
     * Reports the message as read. Nothing is done with the response beyond logging it, and errors
     * go to StatusUtils.
     */
    private void markRead(JXBean bean) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "messageRead");
        params.put("id",String.valueOf(bean.getId()));
        params.put("studentid", currentStudentId);
        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_messageRead,
                Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.e("--------> wk messageRead rsp " + response.toString());
                response.optInt("result");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	StatusUtils.handleError(error, getActivity());
            }
        });

        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

    }

    /**
     * Asks the server for the sender's short number. If result is 0 and the number is neither
     * empty nor "0", the sender's local contact is looked up and a call is offered; otherwise a
     * "call disabled" toast is shown. The dialog is given the contact, not the parsed user.
     */
    private void fetchShortNum(final JXBean bean) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "getShortno");
        params.put("userid", String.valueOf(bean.getSendUserId()));

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL,
                Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.e("TAG,shortnum == " + response.toString());

                int result = response.optInt("result");
                if (result == 0) {
					
					InfoAboutUser user = InfoAboutUser.parseJson(response);
					if (!StringUtils.isEmpty(user.getShortNum())
							&&!"0".equals(user.getShortNum())) {
						ClazzWorkContact contact = BaseApplication
								.getInstance()
								.getDataSource()
								.getContactById(
										account
												.getLoginname(),
										bean.getSendUserId());
						user.setUserId(bean.getSendUserId());
						if (contact != null) {
							user.setAvatarUrl(contact.getAvatar_url());
							user.setUserName(contact.getName());
						}
						askToCall(contact);
					} else {
						Toast.makeText(getActivity(),
								R.string.jx_call_disable,
								Toast.LENGTH_SHORT).show();
						LogUtils.d("getShortNum is null!!");
					}
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                StatusUtils.handleError(error, getActivity());
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

	/**
	 * Formats the current time as a four-digit year, "年", a two-digit month and "月".
	 */
	private String getCurrentTime() {
		Date date=new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月");
		String month=formatter.format(date);
		return month;
	}
	
	/**
	 * Builds a label of the weekday, two spaces, then the month and day without leading zeros. It
	 * reads characters 5-6 and 8-9, so pTime must start with yyyy-MM-dd. For example, month digits
	 * "03" and day digits "07" give "3月7日".
	 */
	public static String dayForWeek(String pTime) {
		Calendar c = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		try {
			c.setTime(format.parse(pTime));
			if (pTime.charAt(5)=='0') {
				sb.append((String.valueOf(pTime.charAt(6))));
				sb.append("月");
				if (pTime.charAt(8) == '0') {
					sb.append(String.valueOf(pTime.charAt(9)));
				}else {
					sb.append(pTime.subSequence(8, 10));
				}
				sb.append("日");
			}else {
				sb.append(pTime.subSequence(5,7));
				sb.append("月");
				if (pTime.charAt(8) == '0') {
					sb.append(String.valueOf(pTime.charAt(9)));
				}else {
					sb.append(pTime.subSequence(8, 10));
				}
				sb.append("日");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int dayForWeek = 0;
		// Calendar counts Sunday as 1 through Saturday as 7. This maps Sunday to 7 and shifts the
		// other days down by one, so Monday is 1 and Sunday is 7.
		if (c.get(Calendar.DAY_OF_WEEK) == 1) {
			dayForWeek = 7;
		} else {
			dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		}
		String temp = "";
		if (dayForWeek==1) {
			temp += "星期一";
		}else if (dayForWeek==2) {
			temp += "星期二";
		}else if (dayForWeek==3) {
			temp += "星期三";
		}else if (dayForWeek==4) {
			temp += "星期四";
		}
		else if (dayForWeek==5) {
			temp += "星期五";
		}
		else if (dayForWeek==6) {
			temp += "星期六";
		}
		else if (dayForWeek==7) {
			temp += "星期日";
		}
		return temp+"  "+sb.toString();
	}
    
    /**
     * Requests one page of 20 messages for the selected month. Login type 1 asks for type 3 with
     * message type "6" and student "0". Other logins ask for type 1 with types "2,14" and the
     * given student id.
     */
    private void fetchWorkNotice(final int targetPage , String studentId) {
    	String time;
		// Zero-pads months whose 1-based value is a single digit: month 8 becomes "09", while
		// month 9 becomes "10".
		if (month<9) {
			time = year + "0" + (month + 1);
		}else {
			time = year + "" + (month + 1);
		}
    	

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "getMessageList");
        params.put("page", String.valueOf(targetPage));
        params.put("pageSize", "20");
        params.put("time", time);
        params.put("keyValue", "");
        if (getLoginType() == 1) {
            params.put("type", String.valueOf(3));
            params.put("smsMessageType", "6");
            params.put("studentid", "0");
        } else {
            params.put("type", String.valueOf(1));
            params.put("smsMessageType", "2,14");
            params.put("studentid", studentId);
        }

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_getMessageList,
                Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	// The refresh indicator and the month-change spinner are both dismissed before the
            	// result is checked, so they stop on success and failure alike.
            	mListView.onRefreshComplete();
            	lyProgress.setVisibility(View.GONE);
            	// The clear happens before "ret" is checked, so a failed first-page request leaves
            	// the list empty. The else branch then refreshes the adapter to show that.
            	if (targetPage == 1) {// 获取第一页先删除原有数据
					mNoticeList.clear(); 
				}
                int result = response.optInt("ret");
                if (result == 0) {
                	curPageIndex = targetPage;
					mNoticeList.addAll(JXBean.parseFromJson(response.optJSONArray("data"), ""));
					mAdapter.notifyDataSetChanged();

                    /* 判断是否上下拉功能 */
                    if (mNoticeList.size() > 0) {
                        mListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    }
				}else {
					mAdapter.notifyDataSetChanged();
					StatusUtils.handleStatus(response, 
							WorkNoticeFragment.this.getActivity());
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	StatusUtils.handleError(error, getActivity());
            	mListView.onRefreshComplete();
            	lyProgress.setVisibility(View.GONE);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Builds a confirm dialog with cancel and OK listeners. OK dismisses the dialog, places an
     * ACTION_CALL to the contact's short number, and then saves a call record in the background.
     */
    private void askToCall(final ClazzWorkContact contact) {
    	 dialog = new MyCommonDialog(getActivity(), "提示消息", "是否拨打"+contact.getName()+"的电话？", "取消", "确定");
         dialog.setCancelListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (dialog!= null && dialog.isShowing()) {
                     dialog.dismiss();
                 }
             }
         });
         dialog.setOkListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (dialog!= null && dialog.isShowing()) {
                     dialog.dismiss();
                 }
                 Intent intent = new Intent("android.intent.action.CALL",
     					Uri.parse("tel:" + contact.getShort_dn()));
                 startActivity(intent);
                 
					if (contact != null) {
						syncSaveDailRecords(contact.getId(), contact.getName(),
								contact.getAvatar_url(),
								contact.getShort_dn());
					}
             }
         });
         dialog.show();   
    }

	/**
	 * Cancels an unfinished earlier save before starting a new one, so at most one save task is
	 * kept in saveDailTask.
	 */
	private void syncSaveDailRecords(long userid, String reciver,
			String reciver_avatal,String short_dn) {
		if (saveDailTask != null
				&& saveDailTask.getStatus() != AsyncTask.Status.FINISHED) {
			saveDailTask.cancel(true);
		}

		saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal,short_dn);
		saveDailTask.execute();
	}

	/**
	 * Inserts one call record through the content resolver with the login name, the contact id,
	 * name, avatar, short number and the current time in milliseconds. It runs on the task's
	 * background thread, and any exception is logged and swallowed.
	 */
	private void saveDailRecord(long userid, String reciver,
			String reciver_avatal,String short_dn) {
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
	 * Keeps the four values captured when it is created and writes them with saveDailRecord off
	 * the main thread. It returns true whether or not the insert succeeded.
	 */
	class SaveDailTask extends AsyncTask<Void, Void, Boolean> {

		long userid;
		String reciver;
		String reciver_avatal;
		String short_dn;

		public SaveDailTask(long userid, String reciver,
				String reciver_avatal,String short_dn) {
			super();
			this.userid = userid;
			this.reciver = reciver;
			this.reciver_avatal = reciver_avatal;
			this.short_dn=short_dn;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			saveDailRecord(userid, reciver, reciver_avatal,short_dn);
			return true;
		}

	}

    /**
     * Refuses to reply when the sender id is 0, when the sender is the current user, or when there
     * is no local contact for the sender. Otherwise it reports the message as replied and opens
     * ChatActivity with the sender's id and name.
     */
    private void reply(JXBean jxbean) {
        if (jxbean != null) {
            if (jxbean.getSendUserId() == 0) {
                UIUtilities.showToast(getActivity(), "回复用户不存在");
            } else if (jxbean.getSendUserId() == getCurAccount().getUserId()) {
                UIUtilities.showToast(getActivity(), "不能对自己进行回复");
            } else {
				String sendUsId = String.valueOf(jxbean.getSendUserId());
				ClazzWorkContact contact = BaseApplication
						.getInstance()
						.getDataSource()
						.getContactById(
								account.getLoginname(),
								jxbean.getSendUserId());
				LogUtils.d("reply sendUsId=" + sendUsId + "contact="
						+ contact);
				if ("".equals(sendUsId) || "0".equals(sendUsId)
						|| contact == null) {
					Toast.makeText(getActivity(),
							R.string.jx_reply_disable, Toast.LENGTH_SHORT)
							.show();
				} else {

					// The progress dialog is closed by either the success or the error callback of
					// the request below.
					ProgressDialogUtils.showProgressDialog("",
							getActivity(), true);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("commandtype", "messageReplied");
					// Unlike the list requests, this uses the default child, not currentStudentId.
					if (getDefaultAccountChild() != null) {
						params.put("studentid",
								String.valueOf(getDefaultAccountChild().getId()));
					} else {
						params.put("studentid", "0");
					}
					params.put("id", jxbean.getId() + "");
					WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
							Consts.SERVER_messageReplied, Request.Method.POST,
							params, true,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									ProgressDialogUtils.dismissProgressBar();
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
									ProgressDialogUtils.dismissProgressBar();

								}
							});

					BaseApplication.getInstance().addToRequestQueue(mRequest,
							TAG);
					// The chat opens right after the request is queued, without waiting for the
					// server's answer.
					Intent intent = new Intent();
					intent.setClass(
							WorkNoticeFragment.this
									.getActivity(),
							ChatActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("chatid",
							jxbean.getSendUserId() + "");
					bundle.putInt("chattype",
							0);
					bundle.putInt("type", 1);
					bundle.putString("name",
							jxbean.getSendUserName());
					intent.putExtra("data", bundle);
					LogUtils
							.d("contact starting chat----> buddyId="
									+ jxbean.getSendUserId() + " chattype=0"
									+ " name="
									+ jxbean.getSendUserName());
					WorkNoticeFragment.this
							.getActivity().startActivity(
									intent);
				}
            }
        }
    }

    /**
     * Adds nothing beyond the base class. Loading happens in onCreateView and when the broadcast
     * arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
