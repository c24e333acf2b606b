/*
 * Hosts the signed-in main screen: a content fragment chosen by user type inside a sliding side
 * menu, plus the start-up work that logs into the chat service, syncs classrooms, contacts and
 * class chat threads, and starts push. onCreate drives it all: it reads the login flag, starts the
 * IM login, builds the menu, then starts background work. That work's Volley responses feed
 * AsyncTasks that rewrite the local ORMLite tables. SyncClassThreadsTask shares the classThreads
 * and classSpaceThreads sets with initClazzView and initClassSpace, which remove entries for
 * classes still present so that only stale threads are left for deletion. Failed IM logins
 * reschedule themselves on loginTimer until onSuccess cancels it, and a back press goes to
 * embedded web fragments first.
 */
package com.ralsarex.educloud.ah.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.register.InputPasswordActivity;
import com.ralsarex.educloud.ah.activity.register.Register_SendCodeActivity;
import com.ralsarex.educloud.ah.activity.register.Reset_SendCodeActivity;
import com.ralsarex.educloud.ah.activity.register.Validate_SmsActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseSlidingFragmentActivity;
import com.ralsarex.educloud.ah.chat.ConnectionListener;
import com.ralsarex.educloud.ah.chat.MessageListener;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.ClassRoom;
import com.ralsarex.educloud.ah.data.Contact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.fragment.BaiduLibrary;
import com.ralsarex.educloud.ah.fragment.JzhFragment;
import com.ralsarex.educloud.ah.fragment.MainFragment;
import com.ralsarex.educloud.ah.fragment.MainFragment2;
import com.ralsarex.educloud.ah.fragment.MenuFragment;
import com.ralsarex.educloud.ah.fragment.TimetableFragmentWb;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.network.SuredRedgeTask;
import com.ralsarex.educloud.ah.utils.Des3;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.utils.Utils;
import com.ralsarex.educloud.ah.widget.CommonDialog;
import com.ralsarex.educloud.ah.widget.ProgressWebView;
import com.ralsarex.lib.util.LogUtils;

import info.emm.messenger.IMClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 主页面(抽屉)
 */
public class MainActivity extends BaseSlidingFragmentActivity {
	private final static String TAG = MainActivity.class.getName();
	private Fragment mContent;
	/**
	 * Static so other screens can reach the menu and the running activity; both are set in
	 * onCreate and never cleared here.
	 */
	public static SlidingMenu slideMenu;
	public static MainActivity instance;
	private CheckBox checkbox;
	private Button noticeButton;
	private RelativeLayout  offerLayout;
	private Button openButton;
	private Button cancelButton;
	private TextView action_text;
	private ProgressWebView action_webview;
	private SharedPreferences userInfo;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long mkeyTime; 
	private DataHelper dataHelper;
	/**
	 * Drives IM login retries: onError schedules a run 30 s later, and onSuccess cancels the
	 * timer, which also drops any retry still pending.
	 */
	private Timer loginTimer;
	private CommonDialog dialog;

	/**
	 * Value of the haslogin extra; 0, which is also the default when the extra is missing, makes
	 * initIm start a fresh IM login.
	 */
	private int result = 0;
	private String usrName;

	/**
	 * Existing class chat threads (thread_type 0) and class space threads (thread_type 1) for this
	 * account, filled by SyncClassThreadsTask; entries still matched by a current class are
	 * removed, so the leftovers mark threads to delete.
	 */
	private HashSet<ClassInfos> classThreads;
	private HashSet<ClassInfos> classSpaceThreads;
	
	private RelativeLayout actionLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Created before initIm so that an onError from the login started there can already
		// schedule a retry.
		loginTimer = new Timer();
		Intent in = getIntent();
		if (in != null){
			result = in.getIntExtra("haslogin", 0);
		} else {
			LogUtils.e("intent is null, finish!!!");
			finish();
		}
		
		// Accounts whose getYoukeType() is 1 skip the IM login here, and also skip the classroom
		// sync, contact sync and action page below; the class thread sync runs for every account.
		if (mApp.getDefaultAccount().getYoukeType() != 1){
			initIm();
		}
		
		finishOtherPages();
        instance = this;
		setContentView(R.layout.activity_main);
		// 设置左边滑出效果
		slideMenu = getSlidingMenu();
		// If the inflated layout has no menu_frame, the menu container layout is placed behind the
		// content; otherwise a blank View is used. Either way a view with id menu_frame must exist
		// before MenuFragment is put into it below.
		if (findViewById(com.ralsarex.ui.R.id.menu_frame) == null) {
			setBehindContentView(com.ralsarex.ui.R.layout.menu_frame);
		} else {
			View v = new View(this);
			setBehindContentView(v);
		}
		// 可以左右滑出
		slideMenu.setSlidingEnabled(true);
		// 设置全屏都可滑出
		slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// 恢复保存的主体Fragment
		if (savedInstanceState != null) {
			// Restores the fragment that onSaveInstanceState stored under mContent, so a recreated
			// activity shows the page the menu last switched to.
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		if (mContent == null) {
			// The user_type preference picks the home page and sets the global Consts.is_Teacher;
			// a missing value counts as "1", the teacher case.
			if (BaseApplication.getInstance().getSp().getString("user_type", "1").equals("1")) {
				Consts.is_Teacher = true;
				mContent = new MainFragment();
			} else {
				Consts.is_Teacher = false;
				mContent = new MainFragment2();
			}
		}
		// 设置主体Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		// 设置左侧滑出Fragment
		getSupportFragmentManager().beginTransaction().replace(com.ralsarex.ui.R.id.menu_frame, new MenuFragment())
				.commit();
		// 设置菜单滑出后主页面露出的宽度
		slideMenu.setBehindOffsetRes(com.ralsarex.ui.R.dimen.slidingmenu_offset);
		// 关闭渐入渐出效果
		slideMenu.setFadeEnabled(false);
		// 设置slidingmenu滑动时的滚动比例和渐变程度
		slideMenu.setBehindScrollScale(0.5f);
		slideMenu.setFadeDegree(0.3f);
		// 侧滑菜单背景图片
		if (isTeacher()) {
			slideMenu.setBackgroundImage(R.drawable.left_menu_bg);
		} else {
			slideMenu.setBackgroundImage(R.drawable.left_menu_bg);
		}
		slideMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Scales the menu from 0.7 when closed to 1.0 when fully open; for example,
				// percentOpen 0.5 gives 0.85.
				float scale = (float) (percentOpen * 0.3 + 0.7);
				canvas.scale(scale, scale, -canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		});
		slideMenu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Shrinks the content page as the menu opens, pivoting on its left edge at
				// mid-height: 1.0 when closed, 0.875 when half open, 0.75 when fully open.
				float scale = (float) (1 - percentOpen * 0.25);
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
			}
		});

		// Must be set before the sync work starts, because the save tasks and the has*Data checks
		// read it.
		dataHelper =  DataHelper.getHelper(this);
		
		if (mApp.getDefaultAccount().getYoukeType() != 1){
			// Each thread only builds and queues a Volley request; the responses arrive on the
			// listeners, which hand the database writes to AsyncTasks.
			new Thread(new Runnable(){
				public void run(){
					syncClassRoom();
				}
			}).start();
			
			new Thread(new Runnable(){
				public void run(){
					syncContact();
				}
			}).start();
		}
		
		new Thread(new Runnable(){
			public void run(){
				syncContactClass();
			}
		}).start();
		
		if (mApp.getDefaultAccount().getYoukeType() != 1){
			initActionLinearLayout();
		}
		
		//启动百度推送服务
		try {
			// A push registration failure is only logged, so the main screen still opens.
			PushManager.startWork(getApplicationContext(),
					0,
					Utils.getMetaValue(this, "api_key"));
		} catch (Exception e){
			LogUtils.e("---->Push service err!!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs the buddy id, body and chat type of every IM thread of the current account. The
	 * getColumnIndexOrThrow calls whose results are unused only check that those columns exist.
	 * Any exception is printed and swallowed.
	 */
	private void printdb(){
        ContentResolver cr = getContentResolver();
		if (cr == null){
			LogUtils.e("--->printdb cr is null!!!");
		} else {
			try {
	            Cursor mThreadsCursor = cr.query(Ws.ThreadTable.CONTENT_URI, null, 
	                    "account_name=?", 
	                    new String[]{String.valueOf(getAccountName())}, 
	                    null); 
	            
	            if (mThreadsCursor != null && mThreadsCursor.getCount()> 0) {
	            	mThreadsCursor.moveToFirst();
	            	
	    			int mBuddyIdColumn = mThreadsCursor
	    					.getColumnIndexOrThrow("buddy_id");
	    			int mMsgBodyColumn = mThreadsCursor
	    					.getColumnIndexOrThrow("msg_body");
	    			mThreadsCursor
	    					.getColumnIndexOrThrow("msg_is_inbound");
	    			int mChatTypeColumn = mThreadsCursor
	    					.getColumnIndexOrThrow("chat_type");
	    			mThreadsCursor.getColumnIndexOrThrow("user_id");
	    			
	    			mThreadsCursor.getColumnIndexOrThrow("unread_count");
	    			
	            	for (int i=0; i<mThreadsCursor.getCount(); ++i){
	    				String id = mThreadsCursor
	    						.getString(mBuddyIdColumn);
	    				String body = mThreadsCursor.getString(mMsgBodyColumn);
	    				int chattype = mThreadsCursor.getInt(mChatTypeColumn);
	    				LogUtils.e("--->printdb,  id=" + id + " body=" + body + 
	    						" chattype" + chattype );
	    				mThreadsCursor.moveToNext();
	            	}
	            	mThreadsCursor.close();
	            } else {
	            	LogUtils.e("--->printdb mThreadsCursor is null, or empty");
	            }
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/** 侧滑菜单的入口：换主体页面并收起菜单 */
	public void switchContent(Fragment fragment) {
		// Keeping mContent current is what lets onSaveInstanceState store the page now shown;
		// showContent then closes the menu.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		slideMenu.showContent();
	}

    @Override   
    public void onSaveInstanceState(Bundle outState) {   
        super.onSaveInstanceState(outState);   
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);   
     }
    
    protected void onResume(){
    	LogUtils.i("baseactivity main---->onResume...");
    	super.onResume();
    	// Marks the app as in the foreground; onBackPressed clears the flag when it sends the user
    	// to the home screen.
    	mApp.setRunning(true);
    }
    
    protected void onPause(){
    	LogUtils.i("baseactivity main---->onPause...");
    	super.onPause();
    }

	/**
	 * finishOtherPages:(关闭别的页面). void
	 */
	private void finishOtherPages() {
		// Each screen is finished only if its static instance is set and not already finishing, so
		// the calls do nothing for screens that were never opened.
		if (SplashActivity.instance != null && !SplashActivity.instance.isFinishing()) {
			SplashActivity.instance.finish();
		}
		if (LoginActivity.instance != null && !LoginActivity.instance.isFinishing()) {
			LoginActivity.instance.finish();
		}
		if (AlterPasswordActivity.instance != null && !AlterPasswordActivity.instance.isFinishing()) {
			AlterPasswordActivity.instance.finish();
		}
		if (Register_SendCodeActivity.instance != null && !Register_SendCodeActivity.instance.isFinishing()) {
			Register_SendCodeActivity.instance.finish();
		}
		if (Reset_SendCodeActivity.instance != null && !Reset_SendCodeActivity.instance.isFinishing()) {
			Reset_SendCodeActivity.instance.finish();
		}
		if (InputPasswordActivity.instance != null && !InputPasswordActivity.instance.isFinishing()) {
			InputPasswordActivity.instance.finish();
		}
		if (Validate_SmsActivity.instance != null && !Validate_SmsActivity.instance.isFinishing()) {
			Validate_SmsActivity.instance.finish();
		}
	}

	private void initIm(){

		Context appContext = BaseApplication.getInstance()
			.getApplicationContext();

		// The connection listener gets this activity, while MessageListener is set up with the
		// application context and registered for IM events before any login starts.
		info.emm.messenger.IMClient.getInstance().addConnectionListener(
				new ConnectionListener(this));
		
		MessageListener.getInstance().init(appContext);
		IMClient.getInstance().registerEventListener(
				MessageListener.getInstance());
		

		if (result == 0) {
			LogUtils.e("chat-------------->MainAcitivityre relogin");
			repeatLogin();
		} 
	}

	private void repeatLogin(){
		AccountData account = getCurAccount();
		if (account != null){
			// The IM user name is the user id with the prefix 1034_, e.g. user 57 becomes 1034_57.
			// The password is Des3.encode of that same name, and this activity receives the
			// onSuccess or onError result.
			usrName = "1034_" + account.getUserId();
			try {
				String pwd = Des3.encode(usrName);

				IMClient.getInstance().login(usrName, pwd, this);
				
				LogUtils.e("chat-------------->MainAcitivity usrName=" + usrName);
	
			} catch (Exception exception) {
				// An encoding or login exception is only printed; no retry is scheduled on this
				// path.
				exception.printStackTrace();
			}
			
		} else {
			LogUtils.e("chat-------------->account is null!!!");
		}
	}
	
	@Override
	public void onError(int code) {
		LogUtils.e("chat-------------->im login err, code=" + code);
		// 30秒后重新登录
		loginTimer.schedule(new TimerTask(){
			@Override
			public void run(){
				LogUtils.e("repeatLogin  start ===================>");
				repeatLogin();
			}
		},30000);		
	}

	@Override
	public void onSuccess() {
		LogUtils.e("chat-------->login sucess");
		// Publishes the chat user name and the logged-in flag to the application before stopping
		// the retries.
		mApp.setChatUserId(usrName);
		mApp.setHasLoginIm(true);
		LogUtils.e("repeatLogin  cancel ===================>");
		loginTimer.cancel();
	}
	
	@SuppressLint("NewApi")
	private void initActionLinearLayout(){
		L.i(this,"IS_TEACHER = " + NetVclass.IS_TEACHER + " HAS_SHORTDN= " + NetVclass.HAS_SHORTDN
				+ " VclassType.NOT_Vclass=-1 VclassType.Vclass=1");
		// Teachers continue unless HAS_SHORTDN is -1; everyone else continues only when it is 1.
		// For example, a teacher with 0 can reach the offer page, while a parent with 0 returns
		// here.
		if (NetVclass.IS_TEACHER){
			if (NetVclass.HAS_SHORTDN == -1){
				LogUtils.i("-->initActionLinearLayout 1");
				return;
			}
		} else {
			if (NetVclass.HAS_SHORTDN == 1){
				//显示我要开通的界面
				
			} else {
				LogUtils.i("-->initActionLinearLayout 2");
				return;
			}		
		}
		
		userInfo = getSharedPreferences("educloud_ah", MODE_PRIVATE);
		// The dismissal flag is stored per account under action_page_ plus the account name, so
		// the notice page keeps appearing until that account taps the notice button.
		boolean  actionPageShown = userInfo.getBoolean("action_page_" + getAccountName(), false);
		
		actionLayout = (RelativeLayout)findViewById(R.id.action_page);
		checkbox = (CheckBox)findViewById(R.id.action_check);
		noticeButton = (Button)findViewById(R.id.action_button);
		
		offerLayout= (RelativeLayout)findViewById(R.id.action_page1);
		cancelButton = (Button)findViewById(R.id.action_cangel_button);
		openButton = (Button)findViewById(R.id.action_button1);
		
		action_text = (TextView)findViewById(R.id.action_text);
		action_webview=(ProgressWebView) findViewById(R.id.action_webview);
		
		WebSettings  ws=action_webview.getSettings();
		ws.setJavaScriptEnabled(true);//启用js脚本  
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        noticeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionLayout.setVisibility(View.GONE);
				SharedPreferences.Editor edit = userInfo.edit();
				edit.putBoolean("action_page_" + getAccountName(), true);
				edit.commit();
			}
		});
        
        openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offerLayout.setVisibility(View.GONE);
	    			// Hides the offer before the request runs; the request's result only changes
	    			// HAS_SHORTDN and is not shown on screen.
	    			suredredge();
			}
		});
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void  onClick(View v) {
				offerLayout.setVisibility(View.GONE);
			}
		});
        LogUtils.i("initActionLinearLayout VclassType.Vclass=1");
        // HAS_SHORTDN 1 shows the notice page with teacher or parent text. Otherwise the offer
        // page appears only for a teacher whose own contact record has a dn that
        // Utils.isPhoneNumber accepts.
        if (NetVclass.HAS_SHORTDN == 1){
            if (isTeacher()){
            	action_text.setText(R.string.action_teacher_text);
            } else {
            	action_text.setText(R.string.action_parent_text);
            }
        	
        	// Registering a click listener makes the overlay clickable, so taps on it do not reach
        	// the page underneath.
        	actionLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					LogUtils.i("Mainactivity, actionLayout is onClick!!");
				}
        	});
        	
        	if (!actionPageShown){
				actionLayout.setVisibility(View.VISIBLE);
			} 
        } else if (NetVclass.IS_TEACHER){
        	ClazzWorkContact contact = mApp.getDataSource().getContactById(getAccountName(),mApp.getDefaultAccount().getUserId() );
        	if (contact != null && !StringUtil.isNullOrEmpty(contact.dn)){
        		if (Utils.isPhoneNumber(contact.dn)){
					// Loads the url field; instance fields are set at construction, so it has its
					// value even though it is declared below. The client set next keeps followed
					// links inside this view.
					action_webview.loadUrl(url);
					action_webview.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
					});
					offerLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							LogUtils.i("Mainactivity, actionLayout is onClick!!");
						}
					});
		        	offerLayout.setVisibility(View.VISIBLE);
				}
        	}
        }
	}
	
	private String url = "http://portal.example:8080/justone/dzxy/khd_dzxy_teacher.jsp";
	public void setZoomControlHide(View view){
		 // Any failure in the reflection lookup or call is printed and ignored.
		 try {
	            Class<?> c = Class.forName("android.webkit.WebView");
	            ZoomButtonsController zoom_cntr = (ZoomButtonsController) c.getMethod("getZoomButtonsController")
	            		.invoke(this, null);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		
	}
	
	/**
	 * @Title:  suredredge 
	 * @Description:  用户点击我要开通按钮时调用这个方法
	 */
	private void suredredge(){
		// Runs the request with an empty Bundle. Success sets HAS_SHORTDN to 1, so a later
		// initActionLinearLayout takes the notice branch; failure is only logged.
		SuredRedgeTask sureTask = new SuredRedgeTask(new Bundle()){

			@Override
			protected void onFailed(Exception exception) {
				L.e(this,"suredredge,action redge fail ");
			}

			@Override
			protected void onSucceed(com.ralsarex.educloud.ah.data.Result result) {
				NetVclass.HAS_SHORTDN = 1;
				LogUtils.i("suredredge, onSucceed");
			}
			
		};
		
		sureTask.execute();
	}
	
	/**
	 * True when at least one classroom row exists for the current login name; a SQLException
	 * leaves the list null, which gives false.
	 */
	private boolean hasClassRoomData(){
		List<ClassRoom> classRooms = null;
		try {
			QueryBuilder<ClassRoom, Integer> classroomBuilder = dataHelper.getClassRoomDao().queryBuilder();
			classroomBuilder.where().eq("loginName", getCurAccount().getLoginname());
			classRooms = classroomBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return classRooms!= null && classRooms.size() > 0;
	}
	
	/**
	 * Same check as hasClassRoomData, against the contact table.
	 */
	private boolean hasContactData(){
		List<Contact> contacts = null;
		try {
			QueryBuilder<Contact, Integer> contactBuilder = dataHelper.getContactDao().queryBuilder();
			contactBuilder.where().eq("loginName", getCurAccount().getLoginname());
			contacts = contactBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return contacts!= null && contacts.size() > 0;
	}
	
	private void syncContactClass(){
		LogUtils.e("****Start syncContactClass****");
		SyncClassThreadsTask classTask =new SyncClassThreadsTask();
		classTask.execute();
	}
	
	private void syncClassRoom(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getJoinedClassroomList");
		
		// On ret 0, the data array (tagged 1) and the data2 array (tagged 2) are parsed and
		// merged; e.g. 3 rooms plus 2 rooms gives 5 to save. Any other ret, a parse failure or a
		// network error leaves the table unchanged.
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Method.POST, params, true, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("ret") == 0) {
					try {
						List<ClassRoom> classList1 = ClassRoom.parseFromJson(response.optJSONArray("data"),1);
						List<ClassRoom> classList2 = ClassRoom.parseFromJson(response.optJSONArray("data2"),2); 
						classList1.addAll(classList2);
						syncClassRoomSuccess(classList1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	private void syncClassRoomSuccess(List<ClassRoom> classRooms){
		LogUtils.e("Finish Net,Start Local****");
		SaveClassRoomTask saveTask = new SaveClassRoomTask(classRooms);
		saveTask.execute();
	}

	class SaveClassRoomTask extends AsyncTask<Void, Void, Boolean>{
		private List<ClassRoom> classRooms;

		SaveClassRoomTask(List<ClassRoom> classRooms){
			this.classRooms = classRooms;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Replaces every classroom row of the login name with the new list, then requests
			// members for each saved room. The delete runs even for an empty list, so an empty
			// reply clears this account's rooms. A SQLException stops the loop, and rows written
			// so far stay.
			String loginName = BaseApplication.getInstance().getDefaultAccount().getLoginname();
			try {
				DeleteBuilder<ClassRoom, Integer> deleteClassroomBuilder = dataHelper.getClassRoomDao().deleteBuilder();
				deleteClassroomBuilder.where().eq("loginName", loginName);
				int result = deleteClassroomBuilder.delete();
				LogUtils.e("ClassRoomData().deleteBuilder().delete():" + result);
				for (ClassRoom classroom : classRooms) {
					LogUtils.e("******" + classroom.getName());
					dataHelper.getClassRoomDao().create(classroom);
					fetchClazzMember(classroom.getId());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	/**
	 * 取班级中人员并保存
	 */
	private void fetchClazzMember(final long classId){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getClassroomRemListByCId");
		params.put("classroomId", String.valueOf(classId));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("ret") == 0) {
							List<Contact> contactList = Contact.parseFromJsonByClassMember(
									response.optJSONArray("data"),classId);
							// Members are saved with the class id, cast to int, as their user
							// type. Each class therefore keeps its own contact group, and
							// SaveContactTask rewrites only that group.
							syncContactsSuccess(contactList,(int) classId);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	private void syncContact(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getJoinedFriendList");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("ret") == 0) {
							List<Contact> contactList = Contact.parseFromJson(response.optJSONArray("data"));
							List<Contact> teacherContacts=new ArrayList<Contact>();
							List<Contact> otherContacts=new ArrayList<Contact>();
							
							if (contactList !=null && contactList.size()>0) {
								for (Contact c : contactList) {
									// Contacts with user type 1 form group 1 and all others form
									// group 2; each group is saved on its own.
									if (c.getUsertype() == 1) {
										teacherContacts.add(c);
									}else{
										otherContacts.add(c);
									}
								}
								
							}
							
							// An empty group still reaches SaveContactTask but writes nothing, so
							// that group's old rows stay.
							syncContactsSuccess(teacherContacts,1);
							syncContactsSuccess(otherContacts,2);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	private void syncContactsSuccess(List<Contact> contacts,int userType){
		SaveContactTask saveTask = new SaveContactTask(contacts,userType);
		saveTask.execute();
	}

	/**
	 * 保存联系人
	 */
	class SaveContactTask extends AsyncTask<Void, Void, Boolean>{
		private List<Contact> contacts;
		private int userType;
		SaveContactTask(List<Contact> contacts,int userType){
			this.contacts = contacts;
			this.userType = userType;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			if (BaseApplication.getInstance().getDefaultAccount() != null) {
				String loginName = BaseApplication.getInstance().getDefaultAccount().getLoginname();
				// Only a non-empty list replaces rows: it deletes the rows matching both login
				// name and user type, then inserts each contact after stamping that user type on
				// it.
				if (contacts != null && contacts.size() > 0) {
					try {
						DeleteBuilder<Contact, Integer> deleteContactBuilder = dataHelper.getContactDao()
								.deleteBuilder();
						deleteContactBuilder.where().eq("loginName", loginName).and().eq("usertype", userType);
						int result = deleteContactBuilder.delete();
						LogUtils.i("ContactData().deleteBuilder().delete():" + result);
						for (Contact contact : contacts) {
							contact.setUsertype(userType);
							dataHelper.getContactDao().create(contact);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	class SyncClassThreadsTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			String loginName = getAccountName();
			int usrtype = getAccountType();
			
			List<ClazzWorkContactGroup> contactClass = mApp.getDataSource().getContactClass(loginName);
			
			try {
				List<ClazzWorkContactGroup> classRooms = contactClass;
				// Both sets are loaded before the loop so the init methods can tick off existing
				// threads. Whatever remains afterwards has no class in the list, and its message
				// and thread rows are deleted.
				classThreads = queryClassThreads();
				classSpaceThreads = queryClassSpaceThreads();
				for (ClazzWorkContactGroup classroom : classRooms) {
					// The name passed is school name plus group name; only initClassSpace uses it.
					initClazzView(classroom.classid,classroom.school_name+classroom.group_name, usrtype);
					initClassSpace(classroom.classid,classroom.school_name+classroom.group_name, usrtype);
				}
				// 删除已不存在的班级会话
				if (!classThreads.isEmpty()) {
					for (ClassInfos infos: classThreads){
						getContentResolver().delete(Ws.MessageTable.CONTENT_URI,
								"account_name = ? and buddy_id =?",
								new String[]{loginName,infos.getClsId()+""});
						getContentResolver().delete(Ws.ThreadTable.CONTENT_URI,
								"account_name = ? and buddy_id =?",
								new String[]{loginName,infos.getClsId()+""});
					}
				}
				for (ClassInfos infos: classSpaceThreads){
					getContentResolver().delete(Ws.MessageTable.CONTENT_URI,
							"account_name = ? and buddy_id =?",
							new String[]{loginName,infos.getClsId()+""});
					getContentResolver().delete(Ws.ThreadTable.CONTENT_URI,
							"account_name = ? and buddy_id =?",
							new String[]{loginName,infos.getClsId()+""});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	private void initClazzView(long clazzid,String group_name, int usrtype){
		L.d("initClazzView", ">>>>>>>>>>>>>>>>>>> 开始初始化班级" + " clazzid" + clazzid);
		String loginName = getAccountName();
		try {
			//如果已经创建,不重新插入
			for (ClassInfos cls:classThreads){
				LogUtils.e("******initClazzView, id="+cls.getClsId()+ 
						" name="+cls.getClsName());
				// Class threads are matched by buddy id 1034 followed by the class id, e.g. class
				// 25 matches 103425. A match is removed from the set so it survives the cleanup,
				// and the immediate return ends the iteration right after the removal.
				if (cls.getClsId() == Long.parseLong("1034" + clazzid)){
					LogUtils.e("******no need update class!!");
					classThreads.remove(cls);
					return;
				}
			}
			
	        ContentValues cv = new ContentValues();
	        // Inserting one empty outgoing message with thread_type 0 creates the class thread;
	        // the broadcast tells listeners the thread table changed.
	        cv.put("buddy_id", "1034" + clazzid);
	        cv.put("body", "");
	        cv.put("type", 1);
	        cv.put("is_inbound",  0);
			long time = System.currentTimeMillis();
	        cv.put("sent_time", time);
	        cv.put("account_name", loginName);
	        cv.put("chat_type",  1);
	        cv.put("thread_type",  0);
	        cv.put("outbound_status",  1);
	        this.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
			L.d("initClazzView", ">>>>>>>>>>>>>>>>>>> 初始化班级成功" + " BUDDY_ID="+clazzid+" ACCOUNT_NAME="+loginName);
			sendBroadcast(new Intent("com.ralsarex.educloud.ah.threadtable.changed"));
		} catch (Exception e) {
			L.d("initClazzView", ">>>>>>>>>>>>>>>>>>> 初始化班级失败");
		}
	}
	
	/**
	 * Holds a thread's buddy id and message body. equals and hashCode are not overridden, so the
	 * sets compare by identity and removal works only with the instance taken from the set.
	 */
	private class ClassInfos{
		private long clsId=0l;
		private String clsName="";
		
		public ClassInfos(){}
		
		public ClassInfos(long id,String str){
			clsId = id;
			clsName = str;
		}
		
		public long getClsId() {
			return clsId;
		}
		public void setClsId(long clsId) {
			this.clsId = clsId;
		}
		public String getClsName() {
			return clsName;
		}
		public void setClsName(String clsName) {
			this.clsName = clsName;
		}
	}
	
	private HashSet<ClassInfos>  queryClassThreads(){
		String loginName = getAccountName();
		ContentResolver resolver = getContentResolver();
		// Returns null when the provider gives no cursor and an empty set when there are no rows;
		// each row becomes one ClassInfos built from buddy_id and msg_body.
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI, new String[]{"buddy_id","msg_body"},
				"account_name=? and thread_type= 0",
				new String[]{String.valueOf(loginName)},
				null);
		
		if (cr != null){
			HashSet<ClassInfos>  set =null;
			int num = cr.getCount();
			set = new HashSet<ClassInfos>();
			cr.moveToFirst();
			
			for (int i=0; i<num; ++i){
				long buddyId  = cr.getLong(cr.getColumnIndex("buddy_id"));
				String body = cr.getString(cr.getColumnIndex("msg_body"));
				ClassInfos  clsInfo = new ClassInfos(buddyId,body);
				set.add(clsInfo);
				cr.moveToNext();
			}
			cr.close();
			return set;
		} else {
			LogUtils.e("queryClassThreads cr is null!!");
		}
		return null;
	}
	
	private void initClassSpace(long clazzid,String group_name, int usrtype){
		String loginName = getAccountName();
		try {
			//如果已经创建,不重新插入
			for (ClassInfos cls:classSpaceThreads){
				LogUtils.e("******initClassSpace, id="+cls.getClsId()+ 
						" name="+cls.getClsName());
				// A class space matches only when the stored body equals school plus group name
				// and the buddy id is the class id times 100, e.g. class 25 gives 2500. A renamed
				// class gets a new thread, and its old one is removed in the cleanup.
				if (cls.getClsName().equals(group_name) && cls.getClsId() == clazzid*100){
					LogUtils.e("******no need update class space!!");
					classSpaceThreads.remove(cls);
					return;
				}
			}
			
	        ContentValues cv = new ContentValues();
	        // Class space threads differ from class threads: type 10, thread_type 1, and the
	        // display name as the body.
	        cv.put("buddy_id", clazzid*100);
	        cv.put("body", group_name);
	        cv.put("type", 10);
	        cv.put("is_inbound",  0);
			long time = System.currentTimeMillis();
	        cv.put("sent_time", time);
	        cv.put("account_name", loginName);
	        cv.put("chat_type",  1);
	        cv.put("thread_type",  1);
	        cv.put("outbound_status",  1);
	        this.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
			L.d("initClazzView", ">>>>>>>>>>>>>>>>>>> 初始化班级空间成功");
		} catch (Exception e) {
			L.d("initClazzView", ">>>>>>>>>>>>>>>>>>> 初始化班级空间失败");
		}
	}
	
	private HashSet<ClassInfos>  queryClassSpaceThreads(){
		String loginName = getAccountName();
		ContentResolver resolver = getContentResolver();
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI, new String[]{
				"buddy_id","msg_body"},
				"account_name=? and thread_type= 1",
				new String[]{String.valueOf(loginName)},
				null);
		
		if (cr != null){
			HashSet<ClassInfos>  set =null;
			int num = cr.getCount();
			set = new HashSet<ClassInfos>();
			cr.moveToFirst();
			
			for (int i=0; i<num; ++i){
				long buddyId  = cr.getLong(cr.getColumnIndex("buddy_id"));
				String body = cr.getString(cr.getColumnIndex("msg_body"));
				ClassInfos  clsInfo = new ClassInfos(buddyId,body);
				set.add(clsInfo);
				cr.moveToNext();
			}
			cr.close();
			return set;
		} else {
			LogUtils.e("queryClassSpaceThreads cr is null!!");
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels pending requests and stops the app's task manager tasks when this screen is
		// destroyed.
		mApp.cancelAllRequest();
		mApp.getTaskManager().stopAll();
	}
	
	@Override
	public void onBackPressed() {
		Boolean cangoback=false;
		try{
			// The web fragments' static onKeyDown reports whether back was used inside them, and
			// an exception counts as not used. TimetableFragmentWb's result is ignored.
			cangoback=JzhFragment.onKeyDown();
		 }
		catch(Exception error){ 
			cangoback=false;
		}
		try{
			TimetableFragmentWb.onKeyDown();
		 }
		catch(Exception error){
		}
		Boolean cangobackwb=false;
		try{
			cangobackwb=BaiduLibrary.onKeyDown();
		} catch(Exception error){
			cangobackwb=false;
		}
		
		if(!cangoback&&!cangobackwb)
		{
	        // When neither consumes the press, the gap since the last toast decides the outcome.
	        // Presses 1500 ms apart send the user to the home screen and mark the app as not
	        // running; presses 2500 ms apart just show the toast again. The activity itself is not
	        // finished.
	        if((System.currentTimeMillis()-mkeyTime)>2000)
	        {
	        	mkeyTime = System.currentTimeMillis();
	            Toast.makeText(this, "再按一次退出和教育", Toast.LENGTH_SHORT).show();               
	        }
	        else
	        {
	        	Intent i = new Intent(Intent.ACTION_MAIN);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	i.addCategory(Intent.CATEGORY_HOME);
	        	startActivity(i);
	        	mApp.setRunning(false);
	        }
		}
	}
	
}
