/*
 * Runs the app's launch sequence: a fade-in, a one-time guide screen per app version code, a
 * server version check, and then either an automatic login with the last stored credentials or a
 * hand-off to LoginActivity. Control moves through Volley callbacks in order:
 * updateVersionByServer posts to finishHandler, which may call doLogin; a successful login runs
 * onLoginSuccess, then getContactsList, then the IM login, whose VYCallBack result opens
 * MainActivity. The field account is loaded in onCreate and read by every later step, and usrName
 * carries the IM user id from the login call to onSuccess. Every Volley request is tagged with TAG
 * so that onDestroy can cancel it.
 */
package com.ralsarex.educloud.ah.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.register.Register_SendCodeActivity;
import com.ralsarex.educloud.ah.app.BaseActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountChild;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.GroupTemp;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.data.clazzwork.LoginResult;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.MyAsyncTask;
import com.ralsarex.educloud.ah.task.RequestUtils;
import com.ralsarex.educloud.ah.task.clazzwork.LoginTask;
import com.ralsarex.educloud.ah.updateApk.NotificationUpdateActivity;
import com.ralsarex.educloud.ah.utils.DateUtils;
import com.ralsarex.educloud.ah.utils.Des3;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.Utilities;
import com.ralsarex.educloud.ah.utils.Utils;
import com.ralsarex.educloud.ah.widget.MyCommonDialog;
import com.ralsarex.lib.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import info.emm.messenger.IMClient;
import info.emm.messenger.VYCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏界面
 */
public class SplashActivity extends BaseActivity implements VYCallBack {
	/**
	 * Tag passed with every queued Volley request, so that onDestroy can cancel all of this
	 * screen's pending requests in one call.
	 */
	private final static  String TAG = SplashActivity.class.getName();
	/**
	 * Request code for GuideActivity; onActivityResult matches on it to resume the version check
	 * after the guide closes.
	 */
	private static final int GUIDE_REQUEST = 1010;
	/**
	 * Set in onCreate; response callbacks pass it as the context for StatusUtils error handling
	 * and for starting the registration screen.
	 */
	public static SplashActivity instance;
	private MyCommonDialog dialog;
	private AlphaAnimation anim;
	private View view;
	private ProgressDialog pgDialog;
	/**
	 * Kept as a field so that onDestroy can cancel it while it is still running.
	 */
	LoginTask loginTask;
	/**
	 * Last logged-in account read in onCreate; null when there is none, which sends finishHandler
	 * straight to the login screen.
	 */
	private AccountData account;
	/**
	 * IM user id built just before IMClient.login, so that onSuccess can store the same value once
	 * the callback arrives.
	 */
	private String usrName;
	/**
	 * Created in onCreate before any callback runs, because every timing log in the version check
	 * and login callbacks formats with it.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * Receives the "continue" signal from the version check; the message's what value is ignored,
	 * so any message leads to the same decision.
	 */
	@SuppressLint("HandlerLeak")
	private Handler finishHandler = new Handler() {
		// Auto-login happens only when account exists, exactly one non-guest row shares its login
		// name, and the account itself is not a guest (youkeType 1); for example, two matching
		// rows or a guest account both lead to the login screen.
		@Override
		public void handleMessage(Message msg) {

			// 主页面初始化
			if (account!=null) {
				List<AccountData> acList = getAccountByLoginName();
				// A null list, which comes back on a database exception, is handled the same way
				// as an empty one.
				if(acList!=null&&acList.size()>0){
					if(acList.size()==1&&account.getYoukeType()!=1){
						doLogin(account.getLoginname(), account.getLoginpwd());	
					}else{
						gotoLogin();//如果有用户登录情况，直接跳转到登录
					}
					
				}else{
					LogUtils.e("spashactivity, not logic!!");
					gotoLogin();//如果有用户登录情况，直接跳转到登录
				}
			} else {
				gotoLogin();//如果没有用户登录情况，直接跳转到登录
			}

		}
	};
	/**
	 * 如果没有用户登录情况，直接跳转到登录
	 */
	private void gotoLogin(){
		// 进入登陆界面
		Intent intent = new Intent();
		// finish removes the splash from the back stack, so Back from the login screen does not
		// return here.
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * The order matters: account and dateFormat must be set before initGuidePager, because that
	 * can start the version check at once, and its callbacks use both fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity_splash, null);
		setContentView(view);
		instance = this;
		account = getLastLoginAccount();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",Locale.getDefault());
		LogUtils.e("**************1****"+dateFormat.format(new Date()));
		// Fades the root view from half to full opacity over 1000 ms while the version check runs.
		anim = new AlphaAnimation(0.5f, 1.0f);
		anim.setDuration(1000);
		view.setAnimation(anim);
		anim.startNow();//开始动画
		LogUtils.e("**************2****"+dateFormat.format(new Date()));
		initGuidePager();
		
	}
	
	/**
	 * 获取同登录名最近一次登陆的用户
	 * @return
	 */
	private List<AccountData> getAccountByLoginName(){
		// Returns null when account is null or the ORMLite query throws; otherwise it returns
		// every stored row with the same login name, excluding guest rows where youkeType is 1.
		List<AccountData> acList=null;
		if(account==null){
			LogUtils.e("getAccountByLoginName, account is null");
		}else{
			try {
				DataHelper helper = DataHelper
						.getHelper(this);
				QueryBuilder<AccountData, Integer> accountBuilder = helper
						.getAccountDao().queryBuilder();
				accountBuilder.where()
				.eq("loginname", account.getLoginname())
				.and().ne("youkeType", 1);//不是游客登录
				acList = accountBuilder.query();
				if(acList!=null){
					for(int i=0;i<acList.size();i++){
						LogUtils.v("history info:"+acList.get(i).toString());
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return acList;
	}

	/**
	 * Logs the Des3 encoding of each string in the fixed list; a failure on one entry is printed
	 * and the loop moves on to the next.
	 */
	private void testDes() {
		String[] strs = { "1000_600051421", "1000_611963530",
				"1000_611963531", "1000_600051423", "1000_611963532" };
		for (int i = 0; i < strs.length; i++) {
			try {
				LogUtils.e("account: " + strs[i] + " , encode: "
						+ Des3.encode(strs[i]));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 引导页判断
	@SuppressLint("CommitPrefEdits")
	private void initGuidePager() {
		// The flag is stored in the "educloud" preferences under the version code as its key, so
		// each new version code shows the guide once; for example, version code 57 reads key "57",
		// which defaults to true.
		try {
			Boolean isFirstIn=true;
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			final String version = String.valueOf(packageInfo.versionCode);
			final SharedPreferences userInfo = getSharedPreferences("educloud",0);
			isFirstIn = Boolean.valueOf(userInfo.getBoolean(version, true));
			if (isFirstIn) {
				// The flag is written to false before GuideActivity starts, so the guide is not
				// shown again even if the user leaves it without finishing; the version check then
				// runs from onActivityResult only on RESULT_OK.
				new Handler().post(new Runnable() {					
					@Override
					public void run() {
						SharedPreferences.Editor editor = userInfo.edit();
						editor.putBoolean(version, false);
						editor.commit();
						startActivityForResult(new Intent(SplashActivity.this,GuideActivity.class),GUIDE_REQUEST);
					}
				});
			} else {
				updateVersionByServer();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * 从服务器上拉取版本信息
	 */
	@SuppressWarnings("unused")
	private void updateVersionByServer() {
		// Every path through this request ends either by signalling finishHandler or by finishing
		// the activity after a declined forced update, so the splash never waits for input except
		// at an update dialog.
		LogUtils.e("**************3****"+dateFormat.format(new Date()));
		final HashMap<String, String> params = new HashMap<String, String>();
		// 获取版本信息
		final String verNo = Utils.getVersionCode(this);
		// The client info string is "JS," followed by the local version code and
		// Consts.getServer(), joined with commas.
		String info = "JS," + verNo + "," + Consts.getServer();
		params.put("commandtype", "uploadversion");
		params.put("clientinfo", info);
		// 应用信息查询
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params,false,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.e("**************4-1****"+dateFormat.format(new Date()));
						if (response.optInt("ret") == 0) {
							JSONObject data = response.optJSONObject("data");
							String version = data.optString("version");
							// The server version is compared with the local version code as text,
							// ignoring case; any mismatch falls through to the update/forceUpdate
							// flags below.
							if (version.equalsIgnoreCase(verNo)) {// 不需要更新版本信息
								finishHandler.sendEmptyMessage(1);
							} else {
								String description = data.optString(
										"description").replaceAll("##", "\n ");
								String created_at = data
										.optString("created_at");
								final String url = data.optString("url");
								Boolean update = data.optBoolean("update");
								Boolean forceUpdate = data.optBoolean("forceUpdate");
								// Optional update: "later" dismisses the dialog and continues to
								// login, and "update now" starts the download screen.
								if (update && !forceUpdate) {// 不强制更新
									dialog = new MyCommonDialog(
											SplashActivity.this,
											"新版本提示",
											" 检测到最新版本:" + version
													+ "\n "
													+ description,
											"以后再说", "立即更新");
									dialog.setCancelable(false);
									dialog.setOkListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startUpdate(url);
										}
									});
									dialog.setCancelListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
											// Continues the normal launch path after the user
											// skips the optional update.
											finishHandler.sendEmptyMessage(1);
										}
									});
									dialog.show();
								} else if (!update && forceUpdate) {// 强制更新
									dialog = new MyCommonDialog(
											SplashActivity.this,
											"新版本提示",
											" 检测到最新版本:" + version
													+ "\n "
													+ description,
											"退出应用", "确定更新");
									dialog.setCancelable(false);
									dialog.setOkListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startUpdate(url);
										}
									});
									dialog.setCancelListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
											finish();
										}
									});
									dialog.show();

								} else if (update && forceUpdate) {// 需要更新 并且可以使用
									dialog = new MyCommonDialog(
											SplashActivity.this,
											"新版本提示",
											" 检测到最新版本:" + version
													+ "\n "
													+ description,
											"退出应用", "确定更新");
									dialog.setCancelable(false);
									dialog.setOkListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startUpdate(url);
										}
									});
									dialog.setCancelListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
											finish();
										}
									});
									dialog.show();
								} else if (!update && !forceUpdate) {// 不需要更新
									finishHandler.sendEmptyMessage(1);
								}
							}
						} else {
							// A non-zero ret is reported through StatusUtils, but the launch still
							// continues to login.
							StatusUtils.handleStatus(response, SplashActivity.this);
							finishHandler.sendEmptyMessage(1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.e("**************4-2****"+dateFormat.format(new Date()));
						// Network failures on the version check do not block startup.
						finishHandler.sendEmptyMessage(1);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
	}

	/**
	 * 开始登录
	 * 
	 * @param usernameStr
	 * @param password
	 */
	private void doLogin(String usernameStr, String password) {
		// Logs in with the credentials stored on account; account.getUserType() supplies
		// user_type, so account must be non-null, which finishHandler checks before calling this.
		LogUtils.e("**************5****"+dateFormat.format(new Date()));
		try {
			final String username = usernameStr;
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "login");
			params.put("user_type", String.valueOf(account.getUserType()));
			params.put("account", username);
			params.put("password", password);
			String IMEI = Utilities.getIMEI(this);
			if(IMEI==null){
				IMEI = Build.MODEL;
			}
			final String verNo = Utils.getVersionCode(this);
			// Sends "a01," followed by the local version code as the terminal field.
			params.put("term_manufacturer", "a01,"+verNo);
			//统计登陆
			MobclickAgent.onEvent(this, "login");
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST, params,
					false,new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					LogUtils.e("**************6-1****"+dateFormat.format(new Date()));
					ProgressDialogUtils.dismissProgressBar();
					// ret 0 with a user that carries a token starts both the class-service login
					// and the local save; any exception while parsing sends the user to the login
					// screen and reports the response status.
					if (response.optInt("ret") == 0) {
						try {
							AccountData user = AccountData
									.parseFromJson(response
											.optJSONObject("data"));
							if (user != null
									&& !"".equalsIgnoreCase(user.getToken())) {
								String userid = String.valueOf(user.getUserId());
								// 登陆班级圈子
								loginClassService(userid);
								onLoginSuccess(user, username,password);
							} else {
								StatusUtils.handleOtherError("登录失败：userInfo为空",
										instance);
							}
						} catch (Exception e) {
							gotoLogin();//如果有用户登录情况，直接跳转到登录
							StatusUtils.handleStatus(response, instance);
						}

					}else if (response.optInt("ret") == 1) {
						Intent i = new Intent(instance,Register_SendCodeActivity.class);
						i.putExtra("PHONE", username);
						startActivity(i);
					} else {
						gotoLogin();//如果有用户登录情况，直接跳转到登录
						StatusUtils.handleStatus(response, instance);
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					LogUtils.e("**************6-2****"+dateFormat.format(new Date()));
					// Request failure reports the Volley error and falls back to manual login.
					StatusUtils.handleError(error, instance);
					gotoLogin();//如果有用户登录情况，直接跳转到登录
				}
			});
			BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the logged-in user as the only default and last-login account, replaces its stored
	 * children, records the user type, seeds placeholder message rows on background threads, and
	 * then fetches contact groups, which leads to the IM login.
	 */
	protected void onLoginSuccess(AccountData user, String username,String password) {
		List<AccountChild> childs = user.getStudentData();
		DataHelper helper = getDBHelper();
		try {

			// 设置默认用户
			helper.getAccountDao().updateRaw("update AccountData set defaultUser = 0");
			helper.getAccountDao().updateRaw("update AccountData set lastLoginUser = 0");
			
			user.setLoginname(username);
			user.setLoginpwd(password);
			user.setDefaultUser(1);
			user.setLastLoginUser(1);
			long loginTime = System.currentTimeMillis();
			user.setLoginDate(loginTime);
			// nametype is the user type followed by the login name; for example, type 3 with login
			// name "abc" gives "3abc".
			user.setNametype(String.valueOf(user.getUserType()) + user.getLoginname());
			// createOrUpdate replaces an existing row with the same id instead of adding a second
			// one.
			helper.getAccountDao().createOrUpdate(user);
			
	
			// 保存孩子数据
			if (childs != null && childs.size() > 0) {
				DeleteBuilder<AccountChild, Integer> deleteBuilder = helper
						.getAccountChildDao().deleteBuilder();
				// Old children of this user are deleted before the new list is inserted, so a
				// repeated login does not create duplicate children; the first child in the
				// server's order becomes the default.
				deleteBuilder.where().eq("userid", user.getUserId());
				deleteBuilder.delete();
				for (int i = 0; i < childs.size(); i++) {
					AccountChild child = childs.get(i);
					if (i == 0) {
						child.setDefaultChild(1);
					}
					child.setUserid(user.getUserId());
					helper.getAccountChildDao().create(child);
				}
			}
			
			// 重置数据源
			mApp.notifyAccountChanged();

			SharedPreferences sp = BaseApplication.getInstance()
					.getSp();

			int userType = user.getUserType();
			SharedPreferences.Editor editor = sp.edit();
			// Type 1 is stored as "1" and sets both static teacher flags; every other type is
			// stored as "3" and clears them.
			if (userType == 1) {//老师
				editor.putString("user_type", String.valueOf(1));
				NetVclass.IS_TEACHER = true;
				Consts.is_Teacher = true;
			} else {//家长
				editor.putString("user_type", String.valueOf(3));
				NetVclass.IS_TEACHER = false;
				Consts.is_Teacher = false;
			}
			editor.commit();

		} catch (SQLException e) {
			e.printStackTrace();
			StatusUtils.handleOtherError("网络通讯异常", instance);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			StatusUtils.handleOtherError("网络通讯异常", instance);
		}

		// Each placeholder insert runs on its own thread, so the content-provider queries stay off
		// the UI thread; their boolean results are not read.
		new Thread(new Runnable() {

			@Override
			public void run() {
				initJxView();
			}
		}).start();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				initNewsView();
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				initSyllabusView();
			}
		}).start();
		
		//取得联系人群组
		getContactsList(user);
	}
	
	
	/**
	 * Requests temporary groups from SERVER_URL_TEST; with result 1, it stores them as type-1
	 * contact groups with an empty school name, then starts the IM login the same way
	 * getContactsList does.
	 */
	private void getTempGroupList(final AccountData user){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getTempGroups");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL_TEST, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("result") == 1) {	
							LogUtils.d("getTempGroupList suceed");
							try {
								List<ClazzWorkContactGroup> gpList = new ArrayList<ClazzWorkContactGroup>();
								JSONArray array =  response.optJSONArray("data");
								// An empty or missing data array skips the database update but
								// still goes on to the IM login.
								if(array!=null&&array.length()>0){
									for(int i=0;i<array.length();i++){
										ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
										JSONObject item = array.getJSONObject(i);
										GroupTemp gpTemp = GroupTemp.parseFromJson(item);
										groupItem.group_id = gpTemp.getGroupid();
										groupItem.group_name = gpTemp.getGroupname();
										groupItem.type = 1;//临时群组
										groupItem.school_name = "";//临时群
										gpList.add(groupItem);
									}
									updateGroupTempDb(gpList);
								}else{
									LogUtils.e("login no temp group!!!");
								}
								
								LogUtils.e("chat-------------->splsh start to login chat server");
								usrName = "1034_" + user.getUserId();
								try {
									String pwd = Des3.encode(usrName);
									// If the IM client already reports a session, the app state is
									// set and MainActivity opens at once without waiting for a
									// callback.
									if (IMClient.getInstance().isLoggedIn()) {
										mApp.setChatUserId(usrName);
										mApp.setHasLoginIm(true);
										ProgressDialogUtils.dismissProgressBar();
										sendToMainActivity(1);
									}else{
										
										IMClient.getInstance().login(usrName, pwd,SplashActivity.this);
										LogUtils.e("chat-------------->splash usrName="+usrName);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(SplashActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
								gotoLogin();
							}
						} else {
							Toast.makeText(SplashActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							gotoLogin();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(SplashActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
						gotoLogin();
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
	}

	/**
	 * For each group, it stores the contact group and inserts a thread row whose buddy_id is
	 * "1034" joined to the group id as text; it then broadcasts a thread-table change once the
	 * whole list is inserted.
	 */
	private void updateGroupTempDb(List<ClazzWorkContactGroup> list){
		LogUtils.i("updateGroupTempDb list size="+list.size());
		String lgName = getAccountName();
		try {
			final DataSource dataSource = mApp
					.getDataSource();
			for(ClazzWorkContactGroup groupItem:list){
				dataSource.insertContactGroup(lgName, groupItem);
				ContentValues cv = new ContentValues();
				cv.put("buddy_id", "1034"+groupItem.group_id);
				cv.put("body", "");
				cv.put("type", 1);
				cv.put("is_inbound", 0);
				cv.put("sent_time", System.currentTimeMillis());
				cv.put("account_name", lgName);
				cv.put("chat_type", 1);
				cv.put("thread_type", 5);
				cv.put("outbound_status", 1);
				cv.put("org_name", groupItem.group_name);
				getContentResolver().insert(Ws.ThreadTable.CONTENT_URI, cv);
			}
			LogUtils.d("updateGroups>>>>>>>>>>>>>>>>>>> 添加临时群成功");
			this.sendBroadcast(new Intent("com.ralsarex.educloud.ah.threadtable.changed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes every thread row for the current account name, then logs what remains through
	 * printdb.
	 */
	@SuppressWarnings("unused")
	private void deletThreadHistory(){
		LogUtils.i("---> clear threadtable!!! getAccountName" + getAccountName());
		try {
			getContentResolver().delete(Ws.ThreadTable.CONTENT_URI, "account_name=?", new String[]{getAccountName()});
			LogUtils.i("---> clear threadtable sucess!!!");			
		} catch (Exception e) {
			e.printStackTrace();
		}
		printdb();
	}
	/**
	 * Logs buddy_id, msg_body and chat_type for each thread row of the current account;
	 * getColumnIndexOrThrow throws if a column is missing, and the outer catch prints that
	 * exception.
	 */
	@SuppressWarnings("unused")
	private void printdb(){
		ContentResolver cr = getContentResolver();
		if(cr==null){
			LogUtils.e("--->printdb splash cr is null!!!");
		}else{
			try {
				Cursor mThreadsCursor = cr.query(Ws.ThreadTable.CONTENT_URI, null,
						"account_name=?", new String[]{String.valueOf(getAccountName())}, null);
				if (mThreadsCursor != null&& mThreadsCursor.getCount()>0 ) {
					mThreadsCursor.moveToFirst();
					int mBuddyIdColumn = mThreadsCursor.getColumnIndexOrThrow("buddy_id");
					int mMsgBodyColumn = mThreadsCursor.getColumnIndexOrThrow("msg_body");
					int mIsInboundColumn = mThreadsCursor.getColumnIndexOrThrow("msg_is_inbound");
					int mChatTypeColumn = mThreadsCursor.getColumnIndexOrThrow("chat_type");
					int mSenderIdColumn = mThreadsCursor.getColumnIndexOrThrow("user_id");
					int mUnreadCountColumn = mThreadsCursor.getColumnIndexOrThrow("unread_count");
					for(int i=0;i<mThreadsCursor.getCount();i++){
						LogUtils.e("--->printdb, splash id="+mThreadsCursor.getString(mBuddyIdColumn)+" body="+mThreadsCursor.getString(mMsgBodyColumn)+
								" chattype"+mThreadsCursor.getInt(mChatTypeColumn));
						mThreadsCursor.moveToNext();
					}
					mThreadsCursor.close();
				}else{
					LogUtils.e("--->printdb mThreadsCursor is null, or empty");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Stores the server's contact groups and then performs the IM login, whose callback decides
	 * when MainActivity opens; a result other than 1, a missing "result" key, or a request error
	 * returns to the login screen.
	 */
	private void getContactsList(final AccountData user){
				
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "grouplist");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtils.e("grouplist rsp---> " + response);
							int result = response.getInt("result");
							// Missing has_shortdn reads as 0.
							NetVclass.HAS_SHORTDN = response.optInt("has_shortdn");
							
							if (result == 1) {
								
								// result为1，表示操作成功
								List<ClazzWorkContactGroup> data = ClazzWorkContactGroup
										.fromJsonObject(response);
								
								DataSource dataSource = mApp
										.getDataSource();
								dataSource.insertContact(getAccountName(), data);
								// Only parents collect class ids: for type-0 groups, has_shortdn 1
								// adds each class id to NetVclass.CLAZZID, -1 stops the loop at
								// the first type-0 group, and any other value adds nothing.
								if (!NetVclass.IS_TEACHER) {
									for (ClazzWorkContactGroup group : data) {
										if (group.type == 0) {
										
											if(NetVclass.HAS_SHORTDN==-1){								
												break;
											}else if(NetVclass.HAS_SHORTDN==1){
												NetVclass.CLAZZID.add(Long.valueOf(group.classid));
											}
											
										}// if

										
									}// for
								}//if

								// Only user types 1 and 3 change the teacher flag here; any other
								// type leaves the value set in onLoginSuccess.
								int userType = user.getUserType();
								if (userType == 1) {
									NetVclass.IS_TEACHER = true;
								} else if (userType == 3) {
									NetVclass.IS_TEACHER = false;
								}
								
								LogUtils.e("chat-------------->splsh start to login chat server");
								// usrName must be set before login, because onSuccess reads it to
								// record the chat user id; the password is the Des3 encoding of
								// that same id.
								usrName = "1034_" + user.getUserId();
								try {
									String pwd = Des3.encode(usrName);
									if (IMClient.getInstance().isLoggedIn()) {
										mApp.setChatUserId(usrName);
										mApp.setHasLoginIm(true);
										ProgressDialogUtils.dismissProgressBar();
										sendToMainActivity(1);
									}else{
										
										IMClient.getInstance().login(usrName, pwd,SplashActivity.this);
										LogUtils.e("chat-------------->splash usrName="+usrName);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							} else {
								Toast.makeText(SplashActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
								gotoLogin();
							}

						} catch (Exception e) {
							Toast.makeText(SplashActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							gotoLogin();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						L.e(this, "get contacts fail :" + error.getMessage());
						Toast.makeText(SplashActivity.this, "登录失败"+error.getMessage(), Toast.LENGTH_SHORT).show();
						gotoLogin();	
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
	
	}
	
	/**
	 * 登录班级服务器
	 */
	private void loginClassService(String user_id) {
		// On success, the class token is saved under "<account name>_class_token" even when empty,
		// and the IM login through LoginActivity runs only for a non-empty token; failure shows a
		// toast and does not stop the splash flow.
		loginTask = new LoginTask(
				RequestUtils.createLoginClazzWorkParams(user_id)) {
			@Override
			protected void onSucceed(LoginResult result) {
				SharedPreferences sp = BaseApplication.getInstance()
						.getSp();
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(getAccountName() + "_class_token", result.token)
				.commit();

				if (!TextUtils.isEmpty(result.token)) {
					SplashActivity.loginIm(result.token, getAccountName(), Long.parseLong(user_id));// im 登录
				}
			}			
			@Override
			protected void onFailed(Exception e) {
				L.w(this, "API/LoginTask  error");
				Toast.makeText(SplashActivity.this, "IM服务器通信异常", Toast.LENGTH_SHORT).show();
			}
		};
		loginTask.execute();

	}//loginClassService

	/**
	 * Inserts a type-14 placeholder message (thread_type 2) for the current account unless a
	 * thread with msg_type 14 already exists; it returns false only when the insert throws.
	 */
	private boolean initJxView() {
		boolean result = true;
		L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 开始初始化家校");
		if (!hasJxThread()) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("buddy_id", 14);
				cv.put("sender_id", 0);
				cv.put("body", "");
				cv.put("type", 14);
				cv.put("outbound_status", 1);
				cv.put("is_inbound", 0);
				// Timestamped with DateUtils.getNowBeforeWeek() instead of the current time.
				cv.put("sent_time", DateUtils.getNowBeforeWeek());
				
				cv.put("account_name", getAccountName());
				cv.put("chat_type", 1);
				cv.put("thread_type", 2);

				getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化家校成功");
			} catch (Exception e1) {
				e1.printStackTrace();
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化家校失败");
				result = false;
			}	
		}
		return result;
	}
	
	/**
	 * Same pattern as initJxView, for type 9 with thread_type 3 and an empty body.
	 */
	private boolean initNewsView(){
		boolean result = true;
		L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 开始初始化资讯");
		if (!hasNewsThread()) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("buddy_id", 9);
				cv.put("sender_id", 0);
				cv.put("body", "");
				cv.put("type", 9);
				cv.put("outbound_status", 1);
				cv.put("is_inbound", 0);
				cv.put("sent_time", DateUtils.getNowBeforeWeek());
				
				cv.put("account_name", getAccountName());
				cv.put("chat_type", 1);
				cv.put("thread_type", 3);
				
				getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化资讯成功");
			} catch (Exception e1) {
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化资讯失败");
				result = false;
			}	
		}
		return result;
	}
	/**
	 * 插入课程表数据
	 * @return
	 */
	private boolean initSyllabusView() {
		// Uses type 12 with thread_type 4, and the body comes from the syllabus_default_txt string
		// resource instead of being empty.
		boolean result = true;
		L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 开始初始化课程表");
		if (!hasSyllabusThread()) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("buddy_id", 12);
				cv.put("sender_id", 0);
				cv.put("body", getResources().getString(R.string.syllabus_default_txt));
				cv.put("type", 12);
				cv.put("outbound_status", 1);
				cv.put("is_inbound", 0);
				cv.put("sent_time", DateUtils.getNowBeforeWeek());
				
				cv.put("account_name", getAccountName());
				cv.put("chat_type", 1);
				cv.put("thread_type", 4);
				
				getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化课程表成功");
			} catch (Exception e1) {
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化课程表败");
				result = false;
			}	
		}
		return result;
	}

	/**
	 * 表查询
	 */
	private boolean hasJxThread() {
		// Counts ThreadTable rows for the current account with msg_type "14"; true when at least
		// one exists.
		ContentResolver resolver = getContentResolver();
		String condition = "account_name=? and msg_type=?";
		String[] args = { getAccountName(), "14" };
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI, null, condition,
				args, null);
		int num = cr.getCount();
		if (cr != null) {
			cr.close();
		}
		return (num > 0);
	}
	/**
	 * Same check as hasJxThread for msg_type "9".
	 */
	private boolean hasNewsThread() {
		ContentResolver resolver = getContentResolver();
		String condition = "account_name=? and msg_type=?";
		String[] args = { getAccountName(), "9" };
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI, null, condition,
				args, null);
		int num = cr.getCount();
		if (cr != null) {
			cr.close();
		}
		return (num > 0);
	}

	/**
	 * Same check as hasJxThread for msg_type "12".
	 */
	private boolean hasSyllabusThread() {
		ContentResolver resolver = getContentResolver();
		String condition = "account_name=? and msg_type=?";
		String[] args = { getAccountName(), "12" };
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI, null, condition,
				args, null);
		int num = cr.getCount();
		if (cr != null) {
			cr.close();
		}
		return (num > 0);
	}

	/**
	 * 发送界面到mainactivity
	 */
	private void sendToMainActivity(int isSucess){
		// haslogin is 1 after a successful IM login and 0 after an IM error; either way the splash
		// finishes, so MainActivity is reached whatever the IM result.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("haslogin", isSucess);
		startActivity(intent);
		finish(); // 结束掉本身

	}


	/**
	 * 登陆im服务器的入口（与登录页相同）
	 * @param token 班级圈令牌
	 * @param name 用户名
	 * @param uid 用户 id
	 */
	public static void loginIm(String token, String name, long uid) {
		// Delegates to LoginActivity.loginIm, so the splash and the login screen share one IM
		// login path.
		LoginActivity.loginIm(token, name, uid);
	}
	

	
	
	//版本更新
	private void startUpdate(String url) {
		// Marks a download as in progress in the application before opening the download screen
		// with the APK URL; the update dialog stays open behind it.
		mApp.setDownload(true);
		Intent in = new Intent(SplashActivity.this,
				NotificationUpdateActivity.class);
		in.putExtra("apkUrl", url);
		startActivity(in);
	}
	
	
	/**
	 * Only GUIDE_REQUEST with RESULT_OK resumes the launch; any other result code leaves the
	 * splash without a next step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case GUIDE_REQUEST:
			if (resultCode == RESULT_OK) {
				updateVersionByServer();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cancels the still-running class login task and every request tagged with TAG, so that no
	 * callback later starts activities from a destroyed splash.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginTask != null && loginTask.getStatus() != MyAsyncTask.Status.FINISHED) {
			loginTask.cancel(true);
		}

		BaseApplication.getInstance().cancelPendingRequests(TAG);
		ProgressDialogUtils.dismissProgressBar();
	}

	/**
	 * An IM login failure still opens MainActivity, with haslogin 0.
	 */
	@Override
	public void onError(int code) {
		LogUtils.e("chat-------->splash onError code="+code);
		sendToMainActivity(0);
	}

	/**
	 * Records the IM user id that was set in usrName before login, marks the IM login as done, and
	 * opens MainActivity with haslogin 1.
	 */
	@Override
	public void onSuccess() {
		LogUtils.d("chat-------->splash login sucess");
		mApp.setChatUserId(usrName);
		mApp.setHasLoginIm(true);
		ProgressDialogUtils.dismissProgressBar();
		sendToMainActivity(1);
	}

}
