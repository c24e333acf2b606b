/*
 * Shows the notices of one class as a two-way pull-to-refresh list and lets the user praise,
 * comment on, open, view images of or play the voice of each entry. initData replaces the rows and
 * initMoreData appends a page after the last loaded dynamic id; DynamicAdapter binds each row and
 * nests ImageAdapter for photos and MyCommentAdapter for paged comments. Row handlers first record
 * the target in mDic and mPosition. The praise and comment handlers then call the server, and on
 * success they change that Dynamic, patch its visible row and broadcast on getSendAction. Changes
 * made elsewhere arrive through changedNotiflyReceiver and applyChange. A voice tap downloads the
 * file on a worker thread through a FileHelper built with mhandler, whose case 3 plays it with
 * SpeexPlayer while a timer steps AudioAnimationHandler through frames.
 */
package com.ralsarex.educloud.ah.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.gauss.speex.recorder.SpeexPlayer;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.CommentBean;
import com.ralsarex.educloud.ah.data.Dynamic;
import com.ralsarex.educloud.ah.data.ImageBean;
import com.ralsarex.educloud.ah.data.PicItem;
import com.ralsarex.educloud.ah.data.PriasedBean;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.FileHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.DateUtils;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.FaceUtils.Face;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.utils.theme.SpanMode;
import com.ralsarex.educloud.ah.utils.theme.ThemeUtils;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.educloud.ah.widget.CustomDialog;
import com.ralsarex.educloud.ah.widget.FacePanelView;
import com.ralsarex.educloud.ah.widget.MyCommentText;
import com.ralsarex.educloud.ah.widget.NoScrollGridView;
import com.ralsarex.educloud.ah.widget.NoScrollListView;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshBase.Mode;
import com.ralsarex.ui.widget.PullToRefreshBase.OnRefreshListener2;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint's new-API warnings for the whole class, which covers calls such as
 * setOnSystemUiVisibilityChangeListener in onCreate.
 */
@SuppressLint("NewApi")
public class DynamicNoticeListActivity extends BaseActivity{
	
	/**
	 * Also the Volley tag for every request this screen adds to the shared queue in initData,
	 * initMoreData, sendPriasedRequest and replyComment.
	 */
	private static String TAG = DynamicNoticeListActivity.class.getSimpleName();
	/**
	 * Extra keys written by startIntent and read back in onCreate; without them onCreate skips the
	 * whole list setup.
	 */
	protected static String CLAZZ_ID = "clazz_id";
	protected static String CLAZZ_NAME = "clazz_name";
	/**
	 * Used by startIntent for startActivityForResult, and matched in onActivityResult, where an OK
	 * result with this code refreshes the list.
	 */
	public static final int REQUEST_CODE = 1001;
	/**
	 * Rows requested per call; initData and initMoreData both send it as page_size.
	 */
	private static int pages_size = 10;
	private String classname;
	private long clazz_id;
	private TextView tvTitle;
	private PullToRefreshListView mListView;
	
	private DynamicAdapter mAdapter;
	/**
	 * Set when a result comes back OK; the back icon and onBackPressed then return RESULT_OK so
	 * the screen that opened this one knows the list changed.
	 */
	private boolean isFlushDylist = false;
	private TextView sendBtn;
	private Button rightBtn;
	private LinearLayout text_layout;
	private LinearLayout img_layout;
	private LinearLayout voice_layout;
	
	/**
	 * Extra keys read by changedNotiflyReceiver; the broadcasts this screen sends use
	 * DynamicListActivity's keys of the same purpose instead.
	 */
	public static String CHANGED_TYPE = "changed_type";
	public static String C_ID = "c_id";
	public static String CONTENT = "content";
	public static String DEL_COMMENT = "del_comment";
	/**
	 * The Dynamic and adapter position of the row acted on last; set by the row click handlers and
	 * by the receiver, then read by sendPriasedRequest, replyComment and applyChange when their
	 * work finishes.
	 */
	private Dynamic mDic;
	private int mPosition;
	private LinearLayout headerPopLayout;
	private ProgressDialog mProgressDialog;
	private CustomDialog mDialog;
	private View face_panel;
	/**
	 * Timer, task and frame counter of the voice animation; index cycles through 0, 1 and 2 in
	 * playAudioAnimation and stopTimer clears the first two.
	 */
	Timer mTimer = null;
	TimerTask mTimerTask = null;
	int index = 1;
	
	
	/**
	 * Handler for the animation currently running; playAudioAnimation sends it a resting-frame
	 * message before replacing it.
	 */
	private AudioAnimationHandler audioAnimationHandler = null;
	/**
	 * Built in onCreate around mhandler, so a finished voice download can reach mhandler's case 3.
	 */
	FileHelper fileHelper;
	/**
	 * The voice player now playing; ended before a new one starts and in onDestroy.
	 */
	SpeexPlayer splayer = null;
	
	/**
	 * Opens this screen for a result with the class name and id as extras.
	 */
	public static void startIntent(Activity context, String className,long classId) {
		Intent in = new Intent(context, DynamicNoticeListActivity.class);
		in.putExtra(DynamicNoticeListActivity.CLAZZ_NAME, className);
		in.putExtra(DynamicNoticeListActivity.CLAZZ_ID, classId);
		context.startActivityForResult(in, REQUEST_CODE);
	}

	/** getClassSpaceList 的 type：2 班级公告 */
	protected int getListType() {
		return 2;
	}

	/** 写动态页的 from：3 必须同步到公告 */
	protected int getWriterFrom() {
		return 3;
	}

	/** 本页收的改动广播（详情页发来） */
	protected String getReceiveAction() {
		return "com.ralsarex.educloud.notifly.dicdatachanged.notice";
	}

	/** 本页点赞、评论后通知班级空间列表的广播 */
	protected String getSendAction() {
		return "com.ralsarex.educloud.notifly.dicdatachanged";
	}
	/**
	 * Emoji button in its closed state; bqImageViewClick is the open state, and exactly one of the
	 * pair is shown whenever the code toggles the face panel.
	 */
	private ImageView bqImageView;
	private ImageView bqImageViewClick;
	private LinearLayout commentBarLayout;
	private EditText commentEdit;
	/**
	 * True while the comment bar is open; dispatchTouchEvent and onBackPressed use it to decide
	 * whether to close the bar first.
	 */
	private boolean isShowInputLayout;
	private int screenHeight;
	
	/**
	 * Finds the views, wires the emoji panel, the add-menu button and its three writer entries,
	 * and then, only when extras are present, reads the class, builds the adapter, registers the
	 * receiver and loads the first page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic);
		// Created before any row exists, so a voice tap always finds fileHelper ready.
		fileHelper = new FileHelper(mhandler);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		
		screenHeight = wm.getDefaultDisplay().getHeight();
		
		tvTitle = (TextView) findViewById(R.id.title);
		
		
		rightBtn = (Button) findViewById(R.id.btn_search);
		// The header button toggles the add menu of text, image and voice writers.
		rightBtn.setVisibility(View.VISIBLE);
		mListView = (PullToRefreshListView) findViewById(R.id.base_pull_list);
		mListView.setDivider(null);
		
		sendBtn = (TextView) findViewById(R.id.sendpop_btn);
		
		headerPopLayout = (LinearLayout) findViewById(R.id.dynamic_layout_btn);
		text_layout = (LinearLayout) findViewById(R.id.send_text_layout);
		img_layout = (LinearLayout) findViewById(R.id.send_img_layout);
		voice_layout = (LinearLayout) findViewById(R.id.send_voice_layout);
		// The add menu starts closed; rightBtn's listener opens it and each writer entry closes it
		// again.
		headerPopLayout.setVisibility(View.GONE);
		
       
		
		sendBtn = (TextView) findViewById(R.id.sendpop_btn);
		commentEdit = (EditText) findViewById(R.id.sendpop_edit);
		commentBarLayout = (LinearLayout) findViewById(R.id.show_edit_layout);
		
		
		// Any exception from registering the listener is ignored so onCreate continues. The
		// listener closes and clears the comment bar on each system UI visibility change.
		try {
			commentBarLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
				
					commentBarLayout.setVisibility(View.GONE);
					isShowInputLayout=false;
					commentEdit.setText(""); 
					mListView.setClickable(true);
				}
			});
		} catch (Exception e) {
			 
		}

		bqImageView = (ImageView) findViewById(R.id.send_dy_bq_btn);
		bqImageViewClick = (ImageView) findViewById(R.id.send_dy_bq_btn_on);
		// Hides the keyboard before showing the face panel, so the two do not share the screen,
		// and swaps to the open-state icon.
		bqImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				hideKeyboard(commentEdit.getWindowToken());
				face_panel.setVisibility(View.VISIBLE);
				bqImageView.setVisibility(View.GONE);
				bqImageViewClick.setVisibility(View.VISIBLE);
			}
		});

		// Closes the face panel and swaps back to the closed-state icon.
		bqImageViewClick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				face_panel.setVisibility(View.GONE);
				bqImageView.setVisibility(View.VISIBLE);
				bqImageViewClick.setVisibility(View.GONE);
			}
		});
		// Looked up after the listeners above are set, which works because those listeners only
		// read face_panel when clicked, long after this line has run.
		face_panel = findViewById(R.id.face_panel);
		// Each chosen face has its text run through replaceFace and appended to the comment field,
		// at its end rather than at the cursor.
		FaceUtils.install(this, new FacePanelView.OnFaceClickListener() {

			@Override
			public void onFaceClick(Face face) {
				commentEdit.append(FaceUtils.replaceFace(DynamicNoticeListActivity.this, face.text));
			}
		});


		
		// Tapping the comment field closes an open face panel so the keyboard can take its place.
		commentEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if(face_panel.getVisibility()==View.VISIBLE){
					face_panel.setVisibility(View.GONE);
					bqImageView.setVisibility(View.VISIBLE);
					bqImageViewClick.setVisibility(View.GONE);
				}
			}
		});
		
		
	 
	 
		// Flips the add menu and the button image between its open and closed drawables.
		rightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (headerPopLayout.getVisibility() == View.GONE) {
					headerPopLayout.setVisibility(View.VISIBLE);
					rightBtn.setBackgroundResource(R.drawable.button_jia_on);
				} else {
					headerPopLayout.setVisibility(View.GONE);
					rightBtn.setBackgroundResource(R.drawable.button_jia);
				}

			}
		});

		// Each writer entry passes getWriterFrom, so a subclass choosing another value changes
		// what all three writers are told, and then closes the add menu.
		text_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DynamicWriterTextActivity.startIntent(DynamicNoticeListActivity.this, classname, clazz_id, getWriterFrom());
				headerPopLayout.setVisibility(View.GONE);
				rightBtn.setBackgroundResource(R.drawable.button_jia);
			}
		});

		img_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DynamicWriterImageActivity.startIntent(DynamicNoticeListActivity.this, classname, clazz_id, getWriterFrom());
				headerPopLayout.setVisibility(View.GONE);
				rightBtn.setBackgroundResource(R.drawable.button_jia);
			}
		});

		voice_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DynamicWriterVoiceActivity.startIntent(DynamicNoticeListActivity.this, classname, clazz_id, getWriterFrom());
				headerPopLayout.setVisibility(View.GONE);
				rightBtn.setBackgroundResource(R.drawable.button_jia);
			}
		});

		
		// Without extras none of the list setup runs: no adapter, no refresh listener, no receiver
		// and no first load.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			classname = bundle.getString(CLAZZ_NAME);
			clazz_id = bundle.getLong(CLAZZ_ID);
			
			tvTitle.setText("班级公告");
			// The back icon reports RESULT_OK after any successful write, just like onBackPressed,
			// before finishing.
			findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isFlushDylist){
						setResult(RESULT_OK);
					}
					finish();
				}
			});
			mAdapter = new DynamicAdapter();
			mListView.setAdapter(mAdapter);
			// Both directions are enabled: pulling down reloads the first page with initData and
			// pulling up appends the next page with initMoreData.
			mListView.setMode(Mode.BOTH);
			mListView.setOnRefreshListener(new OnRefreshListener2() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase refreshView) {
					initData();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					initMoreData();
				}

			});

			// Listens only for getReceiveAction, so the broadcasts this screen sends on
			// getSendAction do not come back to it.
			IntentFilter filter = new IntentFilter(getReceiveAction());
			registerReceiver(changedNotiflyReceiver, filter);
			initData();
		}
	}
	
	/**
	 * Each call replaces sendBtn's listener, so the send button always posts to the dynamic whose
	 * comment control was tapped last. The bar opens with focus and keyboard, and the list is made
	 * unclickable until the bar closes.
	 */
	private void initBottomEditLayout(int position, final String dy_id, final String userid,final int type) {

		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				replyComment(dy_id, userid, type, commentEdit.getText().toString());

			}
		});
		isShowInputLayout = true;
		commentEdit.setFocusable(true);
		commentEdit.requestFocus();
		commentEdit.setSelection(0); 
		showInputSoft(commentEdit);
		mListView.setClickable(false);
		commentBarLayout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Sums the measured height of every row, each built fresh through getView and measured with
	 * unspecified size, then adds one divider between each pair. Example: three rows of 40 px with
	 * 2 px dividers give 40 * 3 + 2 * 2 = 124 px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter != null) {

			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			// listView.getDividerHeight()获取子项间分隔符占用的高度

			// params.height最后得到整个ListView完整显示需要的高度

			listView.setLayoutParams(params);
		}
	}

	/**
	 * A first back press only closes an open comment bar; otherwise it closes the face panel, sets
	 * the OK result when a write succeeded, and leaves.
	 */
	@Override
	public void onBackPressed() {

		if (isShowInputLayout) {
			isShowInputLayout=false;
				commentBarLayout.setVisibility(View.GONE);
				mListView.setClickable(true);
				commentEdit.setText(""); 
		} else {
			if (isFlushDylist) {
				setResult(RESULT_OK);
			}
			if(face_panel.getVisibility()==View.VISIBLE){
				face_panel.setVisibility(View.GONE);
				bqImageView.setVisibility(View.VISIBLE);
				bqImageViewClick.setVisibility(View.GONE);
				
			}
			
			super.onBackPressed();

		}

	}

	/**
	 * Unregisters the receiver, stops the animation timer and ends playback so neither keeps
	 * working against destroyed views.
	 */
	@Override
	protected void onDestroy() {
		if (changedNotiflyReceiver != null) {
			unregisterReceiver(changedNotiflyReceiver);
		}
		stopTimer();
		if (splayer != null) splayer.endPlay();
		super.onDestroy();
	}

	/**
	 * On an OK result with REQUEST_CODE, the list is set to its refreshing state and isFlushDylist
	 * is set; other codes and results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				mListView.setRefreshing();
				isFlushDylist = true;
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * While the comment bar is open, a touch above the bar's top edge closes the bar, keyboard and
	 * face panel and clears the text. Example: bar top at y 1500, a touch at y 800 closes it and a
	 * touch at y 1600 does not. Either way the event still goes to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	 
		if (!isShowInputLayout) {
			return super.dispatchTouchEvent(ev);
		}
		
		float poy = ev.getY();

		int[] location = new int[2];
		commentBarLayout.getLocationOnScreen(location);
		int v_y = location[1];

		// 触摸点在输入栏上方时收起输入栏
		if (commentBarLayout.getVisibility() == View.VISIBLE) {
			if (poy < v_y) {

				hideKeyboard(commentEdit.getWindowToken());
				commentBarLayout.setVisibility(View.GONE);
				face_panel.setVisibility(View.GONE);
				bqImageView.setVisibility(View.VISIBLE);
				bqImageViewClick.setVisibility(View.GONE);
				
				bqImageView.setVisibility(View.VISIBLE);
				bqImageViewClick.setVisibility(View.GONE);
				commentEdit.setText(""); 
				mListView.setClickable(true);
				isShowInputLayout = false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * Asks the input method to show the keyboard for the given field; the field should already
	 * have focus, which initBottomEditLayout requests first.
	 */
	private void showInputSoft(EditText editText) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	private void hiddenInputSoft(EditText editText) {
		InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Loads the first page: dynamic_id 0 with the list type and class. On result 1 with a non-null
	 * list the rows are replaced; malformed JSON is logged and the old rows stay. Both response
	 * and error end the refresh spinner.
	 */
	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getClassSpaceList");
		params.put("dynamic_id", String.valueOf(0));
		params.put("page_size", String.valueOf(pages_size));
		params.put("clazz_id", String.valueOf(clazz_id));
		params.put("type", String.valueOf(getListType()));
		

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params, true, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mListView.onRefreshComplete();
				if (response.optInt("result") == 1) {
					if (response.has("list") && !response.isNull("list")) {
						try {
							JSONArray jar = response.getJSONArray("list");
							List<Dynamic> dicList = new ArrayList<Dynamic>();
							for (int i = 0; i < jar.length(); i++) {
								JSONObject obj = jar.getJSONObject(i);
								Dynamic dic = Dynamic.fromJsonObject(obj);
								dicList.add(dic);
							}
							mAdapter.setData(dicList, true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				mListView.onRefreshComplete();
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Loads the next page by sending the last row's dynamic_id instead of 0; a successful response
	 * appends, so an empty list in it adds nothing.
	 */
	private void initMoreData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getClassSpaceList");
		// getLastDynamicId reads the last row, so it throws on an empty list. In that case the pull-up
		// just ends without a request.
		try {
			params.put("dynamic_id", String.valueOf(mAdapter.getLastDynamicId()));
		} catch (Exception e) {
			mListView.onRefreshComplete();
			return;
		}
		params.put("page_size", String.valueOf(pages_size));
		params.put("clazz_id", String.valueOf(clazz_id));
		params.put("type", String.valueOf(getListType()));
		

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params, true, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mListView.onRefreshComplete();
				if (response.optInt("result") == 1) {
					if (response.has("list") && !response.isNull("list")) {
						try {
							JSONArray jar = response.getJSONArray("list");
							List<Dynamic> dicList = new ArrayList<Dynamic>();
							for (int i = 0; i < jar.length(); i++) {
								JSONObject obj = jar.getJSONObject(i);
								Dynamic dic = Dynamic.fromJsonObject(obj);
								dicList.add(dic);
							}
							mAdapter.setData(dicList, false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				mListView.onRefreshComplete();
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Holds the loaded dynamics in server order and binds each to a dynamic_item row.
	 */
	private class DynamicAdapter extends BaseAdapter {
		List<Dynamic> dicList = new ArrayList<Dynamic>();

		/**
		 * true clears and replaces the rows, as on pull-down, and false appends them, as on pull-up.
		 */
		public void setData(List<Dynamic> dicList, boolean replace) {
			if (replace) {
				this.dicList.clear();
			}
			// Adds every parsed row, then notifyDataSetChanged redraws the list.
			this.dicList.addAll(dicList);
			LogUtils.i("************  " + this.dicList.size());
			notifyDataSetChanged();
		}

		public DynamicAdapter() {
		}

		@Override
		public int getCount() {
			return dicList.size();
		}

		public String getLastDynamicId() {
			return dicList.get(getCount() - 1).getDynamic_id();
		}

		@Override
		public Dynamic getItem(int position) {
			return dicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * A date that fails to parse with FORMAT_FEED is logged and replaced by the current time,
		 * so its label then reads as today.
		 */
		private Date getMsgDate(String dateVal) {
			Date msgDate = new Date();
			try{
				msgDate = DateUtils.FORMAT_FEED.parse(dateVal);
			}catch(ParseException e){
				e.printStackTrace();
			}
			return msgDate;
		}
		private Calendar getMsgDateCalendar(String dateVal) {
			Calendar msgCal = Calendar.getInstance();
			msgCal.setTime(getMsgDate(dateVal));
			return msgCal;
		}
		
		/**
		 * Builds a label in four parts: the year plus 年 only when it differs from now; then 今天 for
		 * today, 昨天 for the day before, or the month without a leading zero plus the two-digit
		 * day; then HH:mm. A message of the day before at 9:05 gives 昨天09:05. One from yesterday
		 * in the previous year gives the year, 年, then 昨天.
		 */
		private String getDateLabel(String dateVal){
			Date currentDate = new Date(System.currentTimeMillis());
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTime(currentDate);

			int currentDay = currentCal.get(Calendar.DATE);
			Date msgDate = getMsgDate(dateVal);
			Calendar msgCal = getMsgDateCalendar(dateVal);
			int msgDay = msgCal.get(Calendar.DATE);
			StringBuffer sb = new StringBuffer();
			if (msgCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR)) {
				sb.append(msgCal.get(Calendar.YEAR)).append("年");
			}
			if (isSameDay(currentCal, msgCal) && msgCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)) {// 今天
				sb.append("今天");
			} else {
				// Moves the current calendar back one day, so isSameDay now checks for yesterday.
				currentCal.add(Calendar.DATE, -1);
				if (isSameDay(currentCal, msgCal)) {// 昨天
					sb.append("昨天");
				} else {// 过去
					sb.append(getDateStringRemovedHeadingZero("MM-", msgDate)).append(getDateString("dd  ", msgDate));
				}
			}
			sb.append(getDateString("HH:", msgDate)).append(getDateString("mm", msgDate));
			return sb.toString();
		}
		/**
		 * Compares year, month and day of month, so the time of day does not matter.
		 */
		private boolean isSameDay(Calendar formerCal, Calendar laterCal) {
			return formerCal.get(Calendar.YEAR) == laterCal.get(Calendar.YEAR) && formerCal.get(Calendar.MONTH) == laterCal.get(Calendar.MONTH)
					&& formerCal.get(Calendar.DAY_OF_MONTH) == laterCal.get(Calendar.DAY_OF_MONTH);
		}
		/**
		 * Drops only one leading zero: month 03 with pattern MM- gives 03- and then 3-, while 10-
		 * stays as it is.
		 */
		private String getDateStringRemovedHeadingZero(String simpleDateFormatPattern, Date date){
			String dateStr = new java.text.SimpleDateFormat(simpleDateFormatPattern).format(date);
			if(dateStr.startsWith("0")){
				dateStr = dateStr.substring(1);
			}
			return dateStr;
		}
		
		/**
		 * A new formatter is made per call with the default locale.
		 */
		private String getDateString(String simpleDateFormatPattern, Date date){
			String dateStr = new java.text.SimpleDateFormat(simpleDateFormatPattern).format(date);
			return dateStr;
		}
		/**
		 * Reuses the row's ViewHolder when recycled, then sets layouts by content type: 1 shows
		 * text, 2 shows text with one image or a grid, 3 shows the voice control. Avatar, name,
		 * role badges, time, comments and praise are set for every row.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamic_item, null);
				holder = new ViewHolder();
				holder.content_text_layout = (RelativeLayout) convertView.findViewById(R.id.content_text_layout);
				holder.content_image_layout = (RelativeLayout) convertView.findViewById(R.id.content_image_layout);
				holder.content_voice_layout = (RelativeLayout) convertView.findViewById(R.id.content_voice_layout);

				holder.content = (TextView) convertView.findViewById(R.id.content_text);
				holder.voice_image = (ImageView) convertView.findViewById(R.id.voice_image);
				holder.image_gridview = (NoScrollGridView) convertView.findViewById(R.id.image_gridview);
				holder.one_image = (ImageView) convertView.findViewById(R.id.image_oneview);
				holder.comment_layout = (LinearLayout) convertView.findViewById(R.id.comment_layout);
			

				holder.comment_list = (NoScrollListView) convertView.findViewById(R.id.comment_list);
				holder.comment_num = (TextView) convertView.findViewById(R.id.comment_num);
				holder.avatar = (CircularImage) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.role = (ImageView) convertView.findViewById(R.id.role);
				holder.role1 = (ImageView) convertView.findViewById(R.id.role1);
				holder.priased_num = (TextView) convertView.findViewById(R.id.priased_num);
				holder.priased_layout = (LinearLayout) convertView.findViewById(R.id.praised_layout);
				holder.priased_text = (TextView) convertView.findViewById(R.id.priased_text);
				holder.priased_image = (ImageView) convertView.findViewById(R.id.priased_image);

				holder.soft_layout = (LinearLayout) convertView.findViewById(R.id.soft_layout);
			 
				holder.inputText = (TextView) convertView.findViewById(R.id.sendpop_edit);
			 
				holder.expand_layout = (LinearLayout) convertView.findViewById(R.id.comment_zedie);
				holder.expandText = (TextView) convertView.findViewById(R.id.zedie_text);
				holder.expandImage = (ImageView) convertView.findViewById(R.id.zedie_image);

				holder.collapse_layout = (LinearLayout) convertView.findViewById(R.id.comment_zedie1);
				holder.collapseText = (TextView) convertView.findViewById(R.id.zedie_text1);
				holder.collapseImage = (ImageView) convertView.findViewById(R.id.zedie_image1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Dynamic dic = getItem(position);

			// The types 1, 2 and 3 each set all three content layouts, because a recycled row may
			// keep the layout of another type.
			if (dic.getContent_type() == 1) {// content
				holder.content_text_layout.setVisibility(View.VISIBLE);
				holder.content_image_layout.setVisibility(View.GONE);
				holder.content_voice_layout.setVisibility(View.GONE);
				holder.content.setText(FaceUtils.replaceFace(getBaseContext(), dic.getContent()));
			} else if (dic.getContent_type() == 2) {// content_image
				holder.content_text_layout.setVisibility(View.VISIBLE);
				holder.content_image_layout.setVisibility(View.VISIBLE);
				holder.content_voice_layout.setVisibility(View.GONE);
				holder.content.setText(FaceUtils.replaceFace(getBaseContext(), dic.getContent()));
				// 单张图片
				if (dic.getImageList().size() == 1) {
					holder.one_image.setVisibility(View.VISIBLE);
					holder.image_gridview.setVisibility(View.GONE);
					holder.one_image.setImageResource(R.drawable.kaoqin_enter);
					final String uri = dic.getImageList().get(0).getImage().replace("small", "big");
					//按业务取不同的links
					if(dic.getType()==4){
						ImageUtils.displayWebImage(Consts.IMAGE_IP+uri, holder.one_image);
					}else{
						ImageUtils.displayWebImage(Consts.SERVER_IP+"/educloud_share/"+uri, holder.one_image);
					}
					
					holder.one_image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The viewer list gets one entry per image, each using the single
							// image's address; with one image that is one entry, opened at index
							// 0.
							ArrayList<PicItem> picList = new ArrayList<PicItem>();
							for (int i = 0; i < dic.getImageList().size(); i++) {
								if (dic.getType() == 4) {
									PicItem item = new PicItem(Consts.IMAGE_IP + uri, 0);
									picList.add(item);
								}else{
									PicItem item = new PicItem(Consts.SERVER_IP +"/educloud_share/"+ uri, 0);
									picList.add(item);	
								}
								
								
							}
							startActivity(PicPagerActivity.getIntent(DynamicNoticeListActivity.this, picList, 0));
						}
					});
				}
				
				// Two or more images go to the grid, whose adapter shows at most nine.
				if(dic.getImageList().size() >= 2){
					holder.one_image.setVisibility(View.GONE);
					holder.image_gridview.setVisibility(View.VISIBLE);
					holder.image_gridview.setAdapter(new ImageAdapter(dic.getImageList()));
				}
				// A grid tap builds the viewer list from every image, beyond the nine shown too,
				// with the same small to big swap and prefix rule, and opens it at the tapped
				// position.
				holder.image_gridview.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ArrayList<PicItem> picList = new ArrayList<PicItem>();
						for (int i = 0; i < dic.getImageList().size(); i++) {
							ImageBean image = dic.getImageList().get(i);
							String uri = image.getImage().replace("small", "big");
							//按业务取不同的links
							if (dic.getType() == 4) {
								PicItem item = new PicItem(Consts.IMAGE_IP + uri, 0);
								picList.add(item);
							}else{
								PicItem item = new PicItem(Consts.SERVER_IP +"/educloud_share/"+ uri, 0);
								picList.add(item);	
							}
						}
						startActivity(PicPagerActivity.getIntent(DynamicNoticeListActivity.this, picList, position));
					}
				});
			} else if (dic.getContent_type() == 3) {// content_voice
				holder.content_text_layout.setVisibility(View.GONE);
				holder.content_image_layout.setVisibility(View.GONE);
				holder.content_voice_layout.setVisibility(View.VISIBLE);
				// For voice entries the content field holds the file path under /educloud_share/.
				final String voiceUrl = Consts.SERVER_IP + "/educloud_share/"+ dic.getContent();
				
				holder.voice_image.setOnClickListener(new OnClickListener() {
					@Override 
					public void onClick(View v) {
					
						
						// The target view and file path are stored in fields before the download
						// starts. mhandler case 3 later plays voicePath and animates
						// voiceImageView, so both refer to the last voice tapped.
						voiceImageView = holder.voice_image;
						// The worker thread decodes the URL, takes the text after the last slash
						// as the file name, stores voicePath in the workspace voice folder, and
						// downloads there.
						new Thread(){
							public void run(){
								 LogUtils.e("=======TYPE_OUT_AUDIO======voideName==============："+voiceUrl);
								 String fileURL = URLDecoder.decode(voiceUrl);
								 L.i("***********download_fileurl**************", ""+fileURL);  
								 String name =fileURL.substring(fileURL.lastIndexOf("/")+1);
								 LogUtils.e("=======TYPE_OUT_AUDIO======voideName==============："+name);
								 LogUtils.e("=======getWorkspaceVoide=============："+mApp.getWorkspaceVoice().getAbsolutePath());
							     voicePath = mApp.getWorkspaceVoice().getAbsolutePath()+"/"+name;
							     fileHelper.down_file(fileURL,  mApp.getWorkspaceVoice().getAbsolutePath(), name); 	
						}		
				}.start();
						
						
					}
				});

			}

			// Avatars always load from SERVER_IP plus /educloud_share/, whatever the entry type.
			ImageUtils.displayAvatar(Consts.SERVER_IP + "/educloud_share/" + dic.getAvatar(), holder.avatar);
			holder.name.setText(dic.getName());
			// Role 1 shows both badges; any other role hides both, which also clears badges left
			// on a recycled row.
			if (dic.getRole() == 1) {
				holder.role.setVisibility(View.VISIBLE);
				holder.role1.setVisibility(View.VISIBLE);
			} else {
				holder.role.setVisibility(View.GONE);
				holder.role1.setVisibility(View.GONE);
			}
			
			holder.time.setText(getDateLabel(dic.getTime()));
			holder.comment_num.setText(String.valueOf(dic.getCommentnum()));

			// Comments show in pages of five. The expand control appears when the total count is
			// over five, and a new comment adapter per bind means each rebind starts collapsed.
			int size = 5;
			final MyCommentAdapter commentAdapter = new MyCommentAdapter(dic.getCommentList());
			if (dic.getCommentnum() > size) {
				holder.expand_layout.setVisibility(View.VISIBLE);
			} else {
				holder.expand_layout.setVisibility(View.GONE);
			}
			// Collapse is hidden on every bind because the fresh comment adapter starts at page
			// one.
			holder.collapse_layout.setVisibility(View.GONE);
			holder.comment_list.setAdapter(commentAdapter);
			
			flushPriase(dic, holder.priased_text);

			holder.priased_num.setText(String.valueOf(dic.getPraisednum()));
			// Ispriased 0 means this user has praised, so it shows praised_on; -1 means not
			// praised and shows praised_un.
			if (dic.getIspriased() == 0) {
				holder.priased_image.setImageResource(R.drawable.praised_on);
			} else {
				holder.priased_image.setImageResource(R.drawable.praised_un);
			}

			// Records the row and opens the comment bar with reply type 4, the same as the input
			// text below.
			holder.comment_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					mDic = dic;
					mPosition = position;
					initBottomEditLayout(position, dic.getDynamic_id(), dic.getUserid(),4);

				}
			});

			holder.expand_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Adds one page when fewer comments show than the total. Example: with 12
					// loaded comments the shown count goes 5, 10, 12, and the expand control hides
					// when it reaches 12.
					if (commentAdapter.getCount() < dic.getCommentnum()) {
						commentAdapter.expandNextPage();
						holder.collapse_layout.setVisibility(View.VISIBLE);
						if (commentAdapter.getCount() >= dic.getCommentnum()) {
							holder.expand_layout.setVisibility(View.GONE);
						}
					}

				}
			});

			holder.collapse_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Returns to five comments and sets the expand text to the hidden count: 12
					// total less 5 shown gives 7.
					commentAdapter.collapse();
					holder.expandText.setText(getString(R.string.zedie_tips_on, dic.getCommentnum() - commentAdapter.getCount()));

					if (dic.getCommentnum() > 5) {
						holder.expand_layout.setVisibility(View.VISIBLE);
					} else {
						holder.expand_layout.setVisibility(View.GONE);
					}
					holder.collapse_layout.setVisibility(View.GONE);
				}
			});

			holder.inputText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					mDic = dic;
					mPosition = position;

					initBottomEditLayout(position, dic.getDynamic_id(), dic.getUserid(),4);

				}
			});
		 

			// Records the row, then sends 0 to praise when the user has not yet praised (-1) and
			// -1 to cancel otherwise.
			holder.priased_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDic = dic;
					mPosition = position;
					if (dic.getIspriased() == -1) {
						sendPriasedRequest(0);
					} else {
						sendPriasedRequest(-1);
					}
				}
			});

			// Records the row and opens the detail page for this dynamic.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDic = dic;
					mPosition = position;
					DynamicDetailActivity.startIntent(DynamicNoticeListActivity.this, classname, clazz_id, dic);
				}
			});
			return convertView;
		}
	}

	/**
	 * Shows up to nine thumbnails for a dynamic: with 12 images getCount returns 9. Each image's
	 * own type picks the address prefix, 4 for IMAGE_IP and others for SERVER_IP plus
	 * /educloud_share/.
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<ImageBean> images;

		public ImageAdapter(List<ImageBean> images) {
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.size() <= 9 ? images.size() : 9;
		}

		@Override
		public ImageBean getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.gridview_item, null);
				imageView = (ImageView) convertView.findViewById(R.id.image_view);
				convertView.setTag(imageView);
			} else {
				imageView = (ImageView) convertView.getTag();
			}
			 
			final ImageBean bean = getItem(position);
			
			if(bean.getType() == 4){
				imageLoader.displayImage(Consts.IMAGE_IP + bean.getImage(), imageView, defaultOptionsPhoto);
			}else{
				imageLoader.displayImage(Consts.SERVER_IP +"/educloud_share/"+ bean.getImage(), imageView, defaultOptionsPhoto);
			}

			return convertView;
		}
	}

	/**
	 * Shows a dynamic's comments five per page: getCount is the smaller of 5 * pageNum and the
	 * list size, so 7 comments show 5 on page one and 7 on page two. The list passed in is kept by
	 * reference, so comments added to the Dynamic appear after notifyDataSetChanged.
	 */
	private class MyCommentAdapter extends BaseAdapter {
		int pageNum = 1;
		int pageSize = 5;
		List<CommentBean> comments;

		public MyCommentAdapter() {
			pageNum = 1;
			comments = new ArrayList<CommentBean>();
		}

		public MyCommentAdapter(List<CommentBean> comments) {
			this.comments = comments;
		}

		public void addData(CommentBean comment) {
			comments.add(comment);
			notifyDataSetChanged();
		}

		public void collapse() {
			pageNum = 1;
			notifyDataSetChanged();
		}

		/**
		 * Moves to the next page only when comments remain beyond the current pages, so extra
		 * clicks do nothing.
		 */
		public void expandNextPage() {
			if ((pageSize * pageNum) < comments.size()) {
				pageNum++;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return (pageSize * pageNum) < comments.size() ? (pageSize * pageNum) : comments.size();
		}

		@Override
		public CommentBean getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyCommentText ctext;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dynamic_comment_item, null);
				ctext = (MyCommentText) convertView.findViewById(R.id.comment_text_view);
				convertView.setTag(ctext);
			} else {
				ctext = (MyCommentText) convertView.getTag();
			}
			CommentBean bean = getItem(position);
			String s = String.valueOf(bean.getUser_name());
			// Each line reads name, colon, tab, then content, and the clickable span covers
			// exactly the characters of the name.
			final String content = new StringBuilder(s).append(":" + "\t").append(bean.getContent()).toString();
			List<SpanMode> modes = new ArrayList<SpanMode>();
			SpanMode mode = new SpanMode(new int[] { 0, bean.getUser_name().length() }, clickableSpan);
			modes.add(mode);

			ThemeUtils.setClickableSpanForTextView(getBaseContext(), ctext, modes, content);

			
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					 
					}
				});
			 

			return convertView;

		}
	}

	/**
	 * Caches a dynamic_item row's child views in its tag so getView and the update paths can reach
	 * them without new lookups.
	 */
	private class ViewHolder {
		private RelativeLayout content_text_layout;
		private RelativeLayout content_image_layout;
		private RelativeLayout content_voice_layout;
		private TextView content;
		private ImageView one_image;
		private NoScrollGridView image_gridview;
		private LinearLayout comment_layout;
		private ImageView voice_image;
		private NoScrollListView comment_list;
		private TextView comment_num;

		private CircularImage avatar;
		private TextView name;
		private TextView time;
		private ImageView role;
		private ImageView role1;
		private TextView priased_num;
		private LinearLayout priased_layout;
		private TextView priased_text;
		private ImageView priased_image;

		private LinearLayout soft_layout;
	 
		private TextView inputText;
	 
		private TextView sendText;
		private TextView expandText;
		private TextView collapseText;
		private ImageView expandImage;
		private ImageView collapseImage;
		private LinearLayout expand_layout;
		private LinearLayout collapse_layout;
		private LinearLayout show_edit_layout;
	}

	/**
	 * Shared span applied to the names in comment lines and in the praise line; its onClick has no
	 * body.
	 */
	ClickableSpan clickableSpan = new ClickableSpan() {

		@Override
		public void onClick(View widget) {

		}
	};

	/**
	 * Applies a change from another screen to the row of the dynamic named by DY_ID (without it,
	 * to the row last recorded in mDic and mPosition). Per
	 * type, 0 toggles the current user's praise. Type 1 removes the comment at DEL_COMMENT when it
	 * is not -1, and otherwise adds a comment with C_ID and CONTENT.
	 */
	private BroadcastReceiver changedNotiflyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type gives -1, which matches neither case in applyChange, and a missing
			// DEL_COMMENT gives -1, which means add rather than remove.
			int type = intent.getIntExtra(CHANGED_TYPE, -1);
			String c_id = intent.getStringExtra(C_ID);
			String content = intent.getStringExtra(CONTENT);
			int pos = intent.getIntExtra(DEL_COMMENT, -1);
			// The change applies to the row of the dynamic it names, wherever that row is.
			String dy_id = intent.getStringExtra(DynamicListActivity.DY_ID);
			if (dy_id != null) {
				mDic = null;
				// Scans every row and keeps the last one whose id matches; with no match mDic
				// stays null and the change is dropped.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					if (dy_id.equals(mAdapter.getItem(i).getDynamic_id())) {
						mDic = mAdapter.getItem(i);
						mPosition = i;
					}
				}
			}
			if (mDic == null) {
				return;
			}

			// The child index adds 1 to the adapter position minus the first visible position.
			// This assumes one list child comes before the adapter rows. Only rows currently on
			// screen have a child view; for the others getView shows the change later.
			int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
			final View rowView = mListView.getRefreshableView().getChildAt(mPosition - firstVisible + 1);
			if (rowView == null) {
				applyChange(type, c_id, content, pos, null);
				mAdapter.notifyDataSetChanged();
				return;
			}
			applyChange(type, c_id, content, pos, (ViewHolder) rowView.getTag());
		}
	};

	/**
	 * The name a praise or comment of the current user shows under, here and in the detail page: that
	 * of the first child linked to this user, followed by 的家长. The plain account name is used when
	 * there is no such child, the name is empty, or the query fails.
	 */
	static String userName(BaseActivity activity) {
		// Runs a database query on each call, and each praise or comment update calls it.
		BaseApplication app = BaseApplication.getInstance();
		try {
			QueryBuilder<AccountChild, Integer> childBuilder = activity.getDBHelper().getAccountChildDao().queryBuilder();
			childBuilder.where().eq("userid", app.getDefaultAccount().getUserId());
			String name = childBuilder.query().get(0).getName();
			if (StringUtil.isNullOrEmpty(name)) {
				return app.getDefaultAccount().getUserName();
			} else {
				return name + "的家长";
			}
		} catch (Exception e) {
			return app.getDefaultAccount().getUserName();
		}
	}

	/** Applies one change to mDic and, when it is on screen, to its row's views. */
	private void applyChange(int type, String c_id, String content, int pos, final ViewHolder holder) {
			switch (type) {
			case 0:
				PriasedBean praise = new PriasedBean();
				praise.setUser_id(String.valueOf(mApp.getDefaultAccount().getUserId()));
				praise.setUser_name(userName(this));

				if (mDic.getIspriased() == -1) {
					mDic.setPraisednum(mDic.getPraisednum() + 1);
					mDic.setIspriased(0);
					// The praise map is keyed by user id, so adding the same user again replaces
					// the entry rather than duplicating it.
					mDic.getPriasedList().put(praise.getUser_id(), praise);
				} else {
					mDic.setPraisednum(mDic.getPraisednum() - 1);
					mDic.setIspriased(-1);
					mDic.getPriasedList().remove(praise.getUser_id());
				}

				if (holder == null) {
					break;
				}
				if (mDic.getIspriased() == 0) {
					holder.priased_image.setImageResource(R.drawable.praised_on);
				} else {
					holder.priased_image.setImageResource(R.drawable.praised_un);
				}

				holder.priased_num.setText(String.valueOf(mDic.getPraisednum()));
				flushPriase(mDic, holder.priased_text);

				break;
			case 1:
				if (pos != -1) {
					// Removes by list index, so pos must lie inside the current comment list.
					mDic.getCommentList().remove(pos);
					mDic.setCommentnum(mDic.getCommentnum() - 1);
				} else {
					CommentBean comment = new CommentBean();
					try {

						comment.setC_id(c_id);
						comment.setUser_id(String.valueOf(mApp.getDefaultAccount().getUserId()));
						comment.setUser_name(userName(this));
						comment.setContent(content);
						mDic.getCommentList().add(comment);
						mDic.setCommentnum(mDic.getCommentnum() + 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (holder == null) {
					break;
				}
				// The row's comment adapter holds this Dynamic's list, so notifying it is enough
				// to show the change.
				MyCommentAdapter adapter = (MyCommentAdapter) holder.comment_list.getAdapter();
				adapter.notifyDataSetChanged();
				
				holder.comment_num.setText(String.valueOf(mDic.getCommentnum()));

				if (mDic.getCommentnum() > 5) {
					holder.expand_layout.setVisibility(View.VISIBLE);
				} else {
					holder.expand_layout.setVisibility(View.GONE);
				}
				// Collapse shows only when more than five comments are on screen, meaning the row
				// was expanded.
				if (adapter.getCount() > 5) {
					holder.collapse_layout.setVisibility(View.VISIBLE);
				} else {
					holder.collapse_layout.setVisibility(View.GONE);
				}
				break;
			}
	}

	 
 

	/**
	 * Type 0 praises and -1 cancels. The non-cancelable spinner is built once and reused, showing
	 * until the response or error. Local state changes only on result 1, and the row is found
	 * again through mPosition.
	 */
	private void sendPriasedRequest(final int type) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage("请求中...");
		mProgressDialog.show();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "praisedynamic");
		params.put("id", mDic.getDynamic_id());
		params.put("type", String.valueOf(type)); // 0 点赞 -1 取消点赞


		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params, true, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogUtils.i(TAG + "response=" + response);
				mProgressDialog.dismiss();
				if (response.optInt("result") == 1) {

					PriasedBean praise = new PriasedBean();
					praise.setUser_id(String.valueOf(mApp.getDefaultAccount().getUserId()));
					praise.setUser_name(userName(DynamicNoticeListActivity.this));

					// Toggles from the current state instead of the type sent, so data and icon
					// end up matching the server action for the same row.
					if (mDic.getIspriased() == -1) {
						mDic.setPraisednum(mDic.getPraisednum() + 1);
						mDic.setIspriased(0);
						mDic.getPriasedList().put(praise.getUser_id(), praise);
					} else {
						mDic.setPraisednum(mDic.getPraisednum() - 1);
						mDic.setIspriased(-1);
						mDic.getPriasedList().remove(praise.getUser_id());
					}

					// Same child index rule as the receiver: adapter position minus first visible
					// position plus one.
					int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
					final View priasedView = mListView.getRefreshableView().getChildAt(mPosition - firstVisible + 1);
					// A row scrolled off screen has no child view: getView shows the new state later.
					final ViewHolder holder = priasedView == null ? null : (ViewHolder) priasedView.getTag();
 
								if (holder == null) {
									mAdapter.notifyDataSetChanged();
								} else {
								if (mDic.getIspriased() == 0) {
									holder.priased_image.setImageResource(R.drawable.praised_on);
								} else {
									holder.priased_image.setImageResource(R.drawable.praised_un);
								}

								holder.priased_num.setText(String.valueOf(mDic.getPraisednum()));
								flushPriase(mDic, holder.priased_text);
								}

					// This goes out on the other list's action (getSendAction), not the one this
					// screen registers for, so this screen does not receive its own update.
					Intent intent = new Intent(getSendAction());
					// Carries DY_ID so the receiving list can find the row by id rather than by
					// its position.
					intent.putExtra(DynamicListActivity.CHANGED_TYPE, 0);
					intent.putExtra(DynamicListActivity.DY_ID, mDic.getDynamic_id());
					sendBroadcast(intent);
					

				}

			}

		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				mProgressDialog.dismiss();
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 
	 * @param id
	 *            动态ID
	 * @param content
	 *            评论内容
	 **/
	private void replyComment(final String id, final String userid, final int type, final String content) {

		// Empty or null text shows a toast and sends nothing.
		if(StringUtil.isNullOrEmpty(content)){
			Toast.makeText(this, "评论内容不能为空~", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		if(face_panel.getVisibility()==View.VISIBLE){
			face_panel.setVisibility(View.GONE);
			bqImageView.setVisibility(View.VISIBLE);
			bqImageViewClick.setVisibility(View.GONE);
		}
		
		// Disabled until the response or error arrives, so repeated taps cannot post the same
		// comment twice.
		sendBtn.setEnabled(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "senddynamicmsg");
		params.put("id", id);// 动态ID
		params.put("clazz_id", String.valueOf(clazz_id));
		params.put("userid", userid);
		params.put("type", String.valueOf(type));
		params.put("role", String.valueOf(mApp.getDefaultAccount().getUserType()));
		params.put("content", content);
		params.put("uploadimage", "");
		params.put("photo_sync", "-1");
		params.put("notice_sync", "-1");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params, true, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogUtils.i(TAG + "response=" + response);
				sendBtn.setEnabled(true);
				if (response.optInt("result") == 1) {

					isShowInputLayout = false;
					hideKeyboard(commentEdit.getWindowToken());
					commentBarLayout.setVisibility(View.GONE);
					mListView.setClickable(true);
					commentEdit.setText(""); 

					CommentBean comment = new CommentBean();
					// Stays empty if comment_id is missing; the JSONException then skips the local
					// append, but the row refresh and the broadcast still run.
					String c_id = "";
					try {
						c_id = response.getString("comment_id");
						comment.setC_id(c_id);
						comment.setUser_id(String.valueOf(mApp.getDefaultAccount().getUserId()));
						comment.setUser_name(userName(DynamicNoticeListActivity.this));

						comment.setContent(content);
						mDic.getCommentList().add(comment);
						mDic.setCommentnum(mDic.getCommentnum() + 1);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Rows off screen have no child view, so the whole list is redrawn and getView
					// picks up the new comment.
					int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
					final View commentView = mListView.getRefreshableView().getChildAt(mPosition - firstVisible + 1);
					final ViewHolder holder = commentView == null ? null : (ViewHolder) commentView.getTag();
					if (holder == null) {
						mAdapter.notifyDataSetChanged();
					} else {

					MyCommentAdapter adapter = (MyCommentAdapter) holder.comment_list.getAdapter();
					adapter.notifyDataSetChanged();
					holder.comment_num.setText(String.valueOf(mDic.getCommentnum()));

					if (mDic.getCommentnum() > 5) {
						holder.expand_layout.setVisibility(View.VISIBLE);
					} else {
						holder.expand_layout.setVisibility(View.GONE);
					}
					if (adapter.getCount() > 5) {
						holder.collapse_layout.setVisibility(View.VISIBLE);
					} else {
						holder.collapse_layout.setVisibility(View.GONE);
					}
					}

					// Tells the other list about the new comment with its id, text and dynamic id,
					// on the action this screen does not register for.
					Intent intent = new Intent(getSendAction());
					intent.putExtra(DynamicListActivity.CHANGED_TYPE, 1);
					intent.putExtra(DynamicListActivity.C_ID, c_id);
					intent.putExtra(DynamicListActivity.CONTENT, content);
					intent.putExtra(DynamicListActivity.DY_ID, mDic.getDynamic_id());
					sendBroadcast(intent);

				} else {
					Toast.makeText(getBaseContext(),"失败", Toast.LENGTH_SHORT ).show();
				
				}
			}

		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				sendBtn.setEnabled(true);
				Toast.makeText(getBaseContext(),"失败", Toast.LENGTH_SHORT ).show();
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/****
	 * 下载声音获取到uri之后的操作。
	 */
	private String voicePath;
	/**
	 * The image of the voice row tapped last; case 3 animates it.
	 */
	ImageView voiceImageView;  

	/**
	 * Gets messages from FileHelper. what == 3 plays the downloaded file at voicePath and starts
	 * the frame animation on voiceImageView.
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 3:
				try {
					// Ends any playing voice before starting the new file, so only one plays at
					// once.
					if (splayer != null) splayer.endPlay();
					splayer = new SpeexPlayer(voicePath);
					splayer.startPlay();
					// Passes 1, so the animation uses the in-direction frames.
					playAudioAnimation(voiceImageView, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(message);
		}
	};
	
	/**
	 * Slides a view down from one own height above into place, and mHiddenAction does the reverse.
	 */
	TranslateAnimation mShowAction = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
   
   TranslateAnimation mHiddenAction = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

	/**
	 * Sets the praise line by count: 1 to 9 lists every name from the map joined by 、 and adds
	 * 觉得赞, so names A, B and C give A、B、C觉得赞. Ten or more lists up to ten names and then 等, the
	 * count and 人觉得赞. Zero or less gives 0人觉得赞.
	 */
	private void flushPriase(final Dynamic dynamic, TextView textView) {

		if (dynamic.getPraisednum() < 10 && dynamic.getPraisednum() > 0) {
			StringBuffer bf = new StringBuffer();
			int i = 0;
			for (Iterator<Entry<Object, PriasedBean>> iter = dynamic.getPriasedList().entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Object,PriasedBean> entry = iter.next();
				PriasedBean val = entry.getValue();
				i++;
				// A name goes without 、 only when it is the map's last entry.
				if(i==dynamic.getPriasedList().size()){
					bf.append(val.getUser_name());
				}else{
					String s = String.valueOf(val.getUser_name());
					bf.append(new StringBuilder(s).append("、").toString());
				}
			}
			
			List<SpanMode> modes = new ArrayList<SpanMode>();
			// The span covers only the names, not the 觉得赞 suffix.
			SpanMode mode = new SpanMode(new int[] { 0, bf.length() }, clickableSpan);
			modes.add(mode);
			
			String s = bf.toString();
			ThemeUtils.setClickableSpanForTextView(getBaseContext(), textView, modes, new StringBuilder(s).append("觉得赞").toString());
			
			
		} else if (dynamic.getPraisednum() >= 10) {
			
			StringBuffer bf = new StringBuffer();
			
			int i = 0;
			// Stops after ten names even when the map holds more.
			for (Iterator<Entry<Object, PriasedBean>> iter = dynamic.getPriasedList().entrySet().iterator(); iter.hasNext() && i<10;) {
				Map.Entry<Object,PriasedBean> entry = iter.next();
				PriasedBean val = entry.getValue();
				i++;
				if(i==dynamic.getPriasedList().size()){
					bf.append(val.getUser_name());
				}else{
					String s = String.valueOf(val.getUser_name());
					bf.append(new StringBuilder(s).append("、").toString());
				}
				
				
				
			}
			
			List<SpanMode> modes = new ArrayList<SpanMode>();
			SpanMode mode = new SpanMode(new int[] { 0, bf.length() }, clickableSpan);
			modes.add(mode);
			
			ThemeUtils.setClickableSpanForTextView(getBaseContext(), textView, modes, new StringBuilder(bf.toString()).append("等").append(dynamic.getPraisednum()).append("人觉得赞").toString());
		
		} else {

			textView.setText("0人觉得赞");
		}

	}
	/**
	 * Stops the previous timer and sends the old handler a 3 so its image returns to the resting
	 * frame. It then ticks every 500 ms: while the player is alive, index goes 1 to 2, 0, 1 and so
	 * on, giving frames f3, f1, f2. When the player stops the frame rests and the timer cancels,
	 * but only after it has once seen the player alive.
	 */
	private void playAudioAnimation(ImageView imageView, int inOrOut){
		stopTimer();
		// Kept in a final local so the task cancels its own timer; mTimer may by then hold a newer
		// one.
		final Timer timer = mTimer = new Timer();
        if(audioAnimationHandler != null){
            Message msg = new Message();
            msg.what = 3;
            audioAnimationHandler.sendMessage(msg);
        }
        audioAnimationHandler = new AudioAnimationHandler(imageView, inOrOut);
        mTimerTask = new TimerTask(){
        	public boolean hasPlayed = false;
            public void run() {
            	if(splayer.isAlive()){
            		hasPlayed = true;
            		index = (index+1)%3;
	                Message msg = new Message();
	                msg.what = index;
	                audioAnimationHandler.sendMessage(msg);
            	}else{
            		Message msg = new Message();
	                msg.what = 3;
	                audioAnimationHandler.sendMessage(msg);
            		if(hasPlayed)
            			timer.cancel(); // its own timer: a newer one may already be in mTimer
            	}
            }
        };
        mTimer.schedule(mTimerTask, 0, 500);
    }
    
    /**
     * Cancels and clears both the timer and its task, so a later call starts from nothing and
     * onDestroy leaves no task running.
     */
    private void stopTimer(){
    	if(mTimer != null){
    		mTimer.cancel();
    		mTimer = null;
    	}
    	if(mTimerTask != null){
    		mTimerTask.cancel();
    		mTimerTask = null;
    	}
    }
	/**
	 * Built without a Looper argument, so it runs messages on the thread that creates it, here the
	 * thread of mhandler. The timer thread's messages therefore change the image there. Messages
	 * 0, 1 and 2 pick frames f1 to f3, and any other value shows the resting frame f3.
	 */
	class AudioAnimationHandler extends Handler{
		private boolean isLeft = false;//语音方向：true在左，false在右
		ImageView imageView;
		public AudioAnimationHandler(ImageView imageView, int inOrOut){
			this.imageView = imageView;
			// inOrOut 1 chooses the chat_in frames and any other value the chat_out frames.
			isLeft = inOrOut == 1;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 0:
					imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f1 : R.drawable.chat_out_voice_playing_f1);
					break;
				case 1:
					imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f2 : R.drawable.chat_out_voice_playing_f2);
					break;
				case 2:
					imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f3  : R.drawable.chat_out_voice_playing_f3);
					break;
				default:
					imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f3  : R.drawable.chat_out_voice_playing_f3);
					break;
			}
		}
	}
}
