/*
 * Runs the sign-in screen. It restores the last signed-in account from the local account table,
 * lets the user choose a role (teacher type 1 or parent type 3) and a stored account, and then
 * posts a login command through the application's Volley request queue. A successful reply goes to
 * onLoginSuccess, which rewrites the local account and child rows, records the role in shared
 * preferences and static flags, seeds placeholder message rows on worker threads, and requests the
 * contact group list. That reply starts the IM client login, with this activity as the callback.
 * onSuccess or onError then opens MainActivity and finishes this screen. Fields such as loginName,
 * password, savePasswd, isDbPasswd and usr carry state from one step to the next, so the steps
 * must run in this order.
 */
package com.ralsarex.educloud.ah.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.register.Register_SendCodeActivity;
import com.ralsarex.educloud.ah.activity.register.Reset_SendCodeActivity;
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
import com.ralsarex.educloud.ah.utils.DateUtils;
import com.ralsarex.educloud.ah.utils.Des3;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtils;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.utils.Utilities;
import com.ralsarex.educloud.ah.utils.Utils;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.lib.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import info.emm.messenger.IMClient;
import info.emm.messenger.VYCallBack;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		VYCallBack {

	/**
	 * Static handle assigned in onCreate and never cleared here. The login code uses it as the
	 * Context for the shake animation and for the status-error handling inside the response
	 * listeners.
	 */
	public static LoginActivity instance = null;

	private String loginName;
	private String password;
	private Button loginBtn;
	private Button loginBtnTeacher;
	
	private TextView registerNew, forgetPwd;

	private LinearLayout mUsernameLayout ;
	private LinearLayout mPasswordLayout ;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;

	private CircularImage accountAvater;

	private ImageView accountDefaultAvater;

	private TextView youkeView;

	private ImageView imgDownUser;

	private ImageView imgDownType;
	private TextView tvType;
	private ImageView account_image, password_image ;
	/**
	 * Indexes into rdTypeList, not role numbers. Index 0 holds the teacher entry (role 1) and
	 * index 1 holds the parent entry (role 3), in the order initTypeList adds them.
	 */
	private  final int TYPE_TEACHER = 0 ;
	private  final int TYPE_PARENT = 1 ;
	private PopupWindow typePop = null;
	private PopupWindow namePop = null;
	private UserType userType = null;
	private RadioGroup rdpType;
	private RadioButton rdbTeacher;
	private RadioButton rdbParent;
	private RelativeLayout rlyType;
	/**
	 * Set to true just before code puts the filler text into the password field for a stored
	 * account. The password watcher resets it to false during that same setText. After that, only
	 * a real edit by the user can clear savePasswd.
	 */
	private boolean isDbPasswd = false;
	private NameAdapter nameAdapter;
	private List<AccountData> historyAcountList = null;
	private RelativeLayout mHeaderLayout;
	private CheckBox ckPass;
	/**
	 * Mirrors the save-password checkbox. It starts as true, so the password hash is written to
	 * the account row on success unless the user unticks the box.
	 */
	private boolean isSavePassd = true;
	/**
	 * Filled by initTypeList before typeListener is attached, so the radio listener can always
	 * index it with TYPE_TEACHER or TYPE_PARENT.
	 */
	List<UserType> rdTypeList = new ArrayList<UserType>();
	private TextView tvTips;
	private TextView tvTipsCode;
	private static final String  TAG = LoginActivity.class.getSimpleName();

	/**
	 * Password value read from a stored account row, which is already hashed because
	 * onLoginSuccess stores the hash. While it is non-null, doLogin sends it unchanged instead of
	 * hashing the field text. It is null whenever no stored password applies.
	 */
	private String savePasswd;
	/**
	 * IM user name built from the server user id just before the IM login. It is kept so that
	 * onSuccess can register it with the application.
	 */
	private String usrName;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		instance = this;
		setContentView(R.layout.activity_login);
		((TextView) findViewById(R.id.title)).setText(R.string.login_reg);
		LogUtils.e("chat-------->Login onCreate 1");
		findViewById(R.id.back).setVisibility(View.INVISIBLE);
		account_image = (ImageView) findViewById(R.id.image1);
		password_image = (ImageView) findViewById(R.id.image2);
		
		accountAvater = (CircularImage) findViewById(R.id.user_avater);
		accountDefaultAvater = (ImageView) findViewById(R.id.user_avater_default);
		mHeaderLayout = (RelativeLayout) findViewById(R.id.layout_header);
		mUsernameLayout = (LinearLayout) findViewById(R.id.layout_phone);
		mPasswordLayout = (LinearLayout) findViewById(R.id.layout_password);
		mUsernameEdit = (EditText) findViewById(R.id.input_phone);
		mPasswordEdit = (EditText) findViewById(R.id.input_password);
		
		loginBtn = (Button) findViewById(R.id.login);
        loginBtnTeacher = (Button) findViewById(R.id.login_teacher);
		registerNew = (TextView) findViewById(R.id.text_register);
		forgetPwd = (TextView) findViewById(R.id.text_forget1);
		youkeView = (TextView) findViewById(R.id.text_youke);
		imgDownUser = (ImageView) findViewById(R.id.imgDownUser);
		imgDownType = (ImageView) findViewById(R.id.imgDownType);
		tvType = (TextView) findViewById(R.id.tvType);
		rlyType = (RelativeLayout) findViewById(R.id.rlyType);
		rdpType = (RadioGroup) findViewById(R.id.rdp);
		rdbTeacher = (RadioButton) findViewById(R.id.rd_teacher);
		rdbParent = (RadioButton) findViewById(R.id.rd_parent);
		ckPass = (CheckBox) findViewById(R.id.ck_pass);
		tvTips = (TextView) findViewById(R.id.tips);
		tvTipsCode = (TextView) findViewById(R.id.tipscode);
		
		try {
			Resources res = getResources();
			tvTips.append(res.getString(R.string.login_tips_head));
			// The tail text is wrapped in underline markup so it reads as a link. Any failure
			// while building it is only printed, and the tip stays clickable either way.
			tvTips.append(Html.fromHtml("<u>"+ res.getString(R.string.login_tips_tail) + "</u>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		tvTips.setOnClickListener(this);
		tvTipsCode.setOnClickListener(this);
		initTypeList();
		rdpType.setOnCheckedChangeListener(typeListener);
		ckPass.setOnCheckedChangeListener(savePassdListener);
		imgDownUser.setOnClickListener(this);
		imgDownType.setOnClickListener(this);
		tvType.setOnClickListener(this);
		registerNew.setOnClickListener(this);
		forgetPwd.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
        loginBtnTeacher.setOnClickListener(this);
		youkeView.setOnClickListener(this);
		mUsernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if(hasfocus) {
					account_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_account_focus));
				} else {
					account_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_account));
				}
				
			}
		});
		mPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if(hasfocus) {
					password_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_password_focus));
				} else {
					password_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_password));
				}
				
			}
		});
		
		mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id reported for an Enter key that is not an IME action.
				// It is consumed here and only hides the keyboard; it does not start a login.
				boolean handled = false;
				if (actionId == EditorInfo.IME_NULL) {
					hideKeyboard(mPasswordEdit.getWindowToken());
					handled = true;
				}
				return handled;
			}
		});
		DataHelper mHelper = DataHelper.getHelper(this);
		List<AccountData> list = null;
		Map<String,Object> params = new HashMap<String, Object>();
		// onLoginSuccess sets lastLoginUser to 0 on every row before marking the newly signed-in
		// row with 1, so normally at most one row matches. If several rows match, the last one in
		// the list is used.
		params.put("lastLoginUser",1);
		try {
			list = mHelper.getAccountDao().queryForFieldValues(params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(list != null && list.size() > 0) {
			account = list.get(list.size() - 1);
			mHeaderLayout.setVisibility(View.VISIBLE);
			accountDefaultAvater.setVisibility(View.GONE);
			accountAvater.setVisibility(View.VISIBLE);
			imageLoader.displayImage(account.getAvatar(), accountAvater);
			// Guest rows (youkeType 1) still supply the avatar and role, but their fixed account
			// name is not shown in the username field.
			if(account.getYoukeType() != 1) {
				mUsernameEdit.setText(account.getLoginname());
			}
			defaultLogin = true;
			mPasswordEdit.setFocusable(true);
			mPasswordEdit.setFocusableInTouchMode(true);
			mPasswordEdit.requestFocus();
			// Only role 3 restores as parent. Any other stored role restores as teacher.
			if(3 == account.getUserType()) {
				userType = new UserType();
				userType.setUserType(3);
				userType.setTypeName(getResources().getString(R.string.parent));
				rdbParent.setChecked(true);
			} else {
				tvType.setText(R.string.teacher);
				userType = new UserType();
				userType.setUserType(1);
				userType.setTypeName(getResources().getString(R.string.teacher));
				rdbTeacher.setChecked(true);
			}
		} else {
			// No remembered account: the header is shown and the role defaults to teacher.
			mHeaderLayout.setVisibility(View.VISIBLE);
			tvType.setText(R.string.teacher);
			userType = new UserType();
			userType.setUserType(1);
			userType.setTypeName(getResources().getString(R.string.teacher));
		}
		// The watchers are attached after the restore, so setting text there does not trigger an
		// avatar lookup. lastTypedName must be non-null before the first text change, because the
		// watcher calls equalsIgnoreCase on it.
		mUsernameEdit.addTextChangedListener(textWatcher);
		lastTypedName = "";
		mPasswordEdit.addTextChangedListener(textPasswdWatcher);
		// Loads history for the role chosen above, then builds the account drop-down eagerly so
		// its adapter exists before the first tap.
		initLoginAccount();
		initNamePop(0);
		Intent intent = getIntent();
		if (null != intent){
			// Another screen starts this activity with extra "logout" set to 1 to report that the
			// session was taken by another device. A missing extra reads as 0 and shows nothing.
			if(getIntent().getIntExtra("logout",0) ==1){
				LogUtils.e("chat-------->Login onCreate 3");
				LogUtils.e("chat-------->Login onCreate 4");
				showLoggedInElsewhere();
			}
		}else{
			LogUtils.e("LoginActivity, intent is null!!");
		}

	}

	/**
	 * Shows a one-button notice that the account is signed in on another device. The button only
	 * dismisses the dialog, leaving the login form as it is.
	 */
	public void showLoggedInElsewhere(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("帐号已在其他设备上登录");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}});
			builder.create();
			builder.show();
	}

	/**
	 * Builds the role list read by typeListener. Order matters: the teacher entry (role 1) goes
	 * first and the parent entry (role 3) second, to match the TYPE_ constants.
	 */
	private void initTypeList() {
		UserType teacherType = new UserType();
		teacherType.setUserType(1);
		teacherType.setTypeName(getResources().getString(R.string.teacher));
		rdTypeList.add(teacherType);

		UserType parentType = new UserType();
		parentType.setUserType(3);
		parentType.setTypeName(getResources().getString(R.string.parent));
		rdTypeList.add(parentType);
	}

	private void initLoginAccount () {
		getHistoryAccount();
	}

	/**
	 * Replaces historyAcountList with stored accounts of the current role, newest loginDate first,
	 * excluding guest rows. If userType is null or the query throws, the previous list is kept
	 * unchanged. The drop-down and the role switch both read element 0 as the default account, so
	 * the descending order matters.
	 */
	private void getHistoryAccount () {
		if (userType == null) {
			LogUtils.e("getHistoryCount, userType is null");
			return;
		}

		QueryBuilder<AccountData, Integer> accountBuilder = null;
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("userType", userType.getUserType());
		try {
			DataHelper helper = DataHelper.getHelper(this);
			accountBuilder = helper.getAccountDao().queryBuilder();
			accountBuilder.orderBy("loginDate", false)
		            .where()
		            .eq("userType", userType.getUserType())
		            .and()
		            .ne("youkeType", 1);
			historyAcountList = accountBuilder.query();
			if (historyAcountList != null) {
				for (int i = 0; i < historyAcountList.size(); i++) {
					LogUtils.v("history info:"+ historyAcountList.get(i)
							.toString());
				}
			}
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		// Both login buttons go through login, which validates the fields and then sends the role
		// currently held in userType.
		switch (v.getId()) {
			case R.id.login:
				login(3);
				break;
			case R.id.login_teacher:
				login(1);
				break;
			// The tips link has no break, so it falls through and opens the same password-reset
			// screen as the forgot-password link.
			case R.id.tips:
				// 手机号码忘记密码
			case R.id.text_forget1:
				gotoReset();
				break;
			case R.id.text_register:
				gotoRegister();
				break;
			case R.id.imgDownUser:
				if (historyAcountList != null && historyAcountList.size() > 0) {
					showNamePop();
				} else {
					LogUtils.e("no history Acount");
				}
				break;
			case R.id.imgDownType:
				showTypePop();
				break;
			case R.id.text_youke:
				// A guest login uses a fixed account and password per role. doLoginYouke hashes
				// the password before sending it, the same way a typed password is hashed.
				if(userType.getUserType() == 3) {
					loginName = "10000000001";
					password = "GUEST_PASSWORD_PARENT";
				} else {
					loginName = "10000000002";
					password = "GUEST_PASSWORD_TEACHER";
				}
				doLoginYouke(userType.getUserType());
				break;
			default:
				break;
		}
	}
	
	/**
	 * Creates the role pop-up on first use, then toggles it: a second tap while it is open closes
	 * it.
	 */
	private void showTypePop() {
		if (typePop == null) {
			initTypePop(0);
		}
		
		if (typePop.isShowing())
		{
			typePop.dismiss();
		}
		else
		{
			typePop.showAsDropDown(tvType, 0, 6);
		}

	}

	/**
	 * Builds the role pop-up. A positive wid sets a fixed width; otherwise the pop-up matches the
	 * parent width. Choosing an item does the same as typeListener: switch role, reload history,
	 * prefill the newest account of that role or clear both fields.
	 */
	private void initTypePop(int wid) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.pop_jx_parent_choose_child, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		final TypeAdapter adapter = new TypeAdapter();
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserType type = adapter.getItem(position);
				userType = type;
				getHistoryAccount();
				if (typePop.isShowing()) {
					typePop.dismiss();
				}
				tvType.setText(userType.getTypeName());
				if (historyAcountList != null && historyAcountList.size() > 0) {
					loginName = historyAcountList.get(0).getLoginname();
					// savePasswd and isDbPasswd must be set before setText, because the password
					// watcher reads both while the field text changes.
					savePasswd = historyAcountList.get(0).getLoginpwd();

					mUsernameEdit.setText(loginName);
					if (StringUtils.isEmpty(savePasswd)) {
						savePasswd = null;
						isDbPasswd = false;
						mPasswordEdit.setText("");
					} else {
						isDbPasswd = true;
						// The filler only shows that a password is stored; savePasswd is what gets
						// sent. With isDbPasswd true, the watcher leaves savePasswd alone during
						// this setText and then resets the flag, so the user's next edit clears
						// it.
						mPasswordEdit.setText("111111");
					}

				} else
				{
					loginName = null;
					savePasswd = null;
					isDbPasswd = false;
					mUsernameEdit.setText("");
					mPasswordEdit.setText("");

				}
				LogUtils.d("pop init type, hasSavePasswd:"+ (savePasswd != null) + " isDbPasswd=" + isDbPasswd);
			}
		});
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (wid > 0) {
			LogUtils.e("wid="+wid);
			typePop = new PopupWindow(view, wid, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		} else {
			typePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		// A background drawable is required for setOutsideTouchable to dismiss the pop-up on older
		// Android versions. The setters run before the pop-up is shown so they take effect.
		typePop.setBackgroundDrawable(new BitmapDrawable());
		// 设置好参数之后再show
		typePop.setOutsideTouchable(true);
		typePop.setFocusable(true);
		typePop.update();
		typePop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * Same lazy create-then-toggle pattern as showTypePop. The list is anchored under the username
	 * field and raised slightly.
	 */
	private void showNamePop()
	{
		if (namePop == null) {
			initNamePop(0);
		}
		
		if (namePop.isShowing()) {
			namePop.dismiss();
		} else {
			namePop.showAsDropDown(mUsernameEdit, 0, -6);
		}
	}
	
	/**
	 * Builds the stored-account drop-down over historyAcountList through nameAdapter. Picking an
	 * entry copies that account's name and stored password hash into the form, using the same
	 * filler rule as the role switch.
	 */
	private void initNamePop(int wid){
		View view = LayoutInflater.from(this).inflate(R.layout.pop_login, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		nameAdapter = new NameAdapter();
		listView.setAdapter(nameAdapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AccountData data = nameAdapter.getItem(position);
				loginName = data.getLoginname();
				savePasswd = data.getLoginpwd();
				// This logs isDbPasswd before it is updated below, so the logged value belongs to
				// the previous state.
				LogUtils.d("pop hasSavePasswd:"+ (savePasswd != null) + " isDbPasswd=" + isDbPasswd);
				if (namePop.isShowing()) {
					namePop.dismiss();
				}
				mUsernameEdit.setText(loginName);
				
				if (StringUtils.isEmpty(savePasswd))
				{
					savePasswd = null;
					isDbPasswd = false;
					mPasswordEdit.setText("");
				}
				else
				{
					isDbPasswd = true;
					mPasswordEdit.setText("111111");
				}
			}
		});
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (wid > 0)
		{
			LogUtils.e("wid="+wid);
			namePop = new PopupWindow(view, wid, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		else
		{
			namePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		namePop.setBackgroundDrawable(new BitmapDrawable());
		// 设置好参数之后再show
		namePop.setOutsideTouchable(true);
		namePop.setFocusable(true);
		namePop.update();
		namePop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
	}
	
	private void gotoRegister() {
		Intent i = new Intent(this, Register_SendCodeActivity.class);
		startActivity(i);
	}

	private void gotoReset() {
		Intent i = new Intent(this, Reset_SendCodeActivity.class);
		startActivity(i);
	}

	private void login(int type) {
		// Loaded from the static instance, so onCreate must have run first.
		Animation shake = AnimationUtils.loadAnimation(instance, R.anim.shake);

		loginName = mUsernameEdit.getEditableText().toString().trim();
		password = mPasswordEdit.getEditableText().toString().trim();
		// Both fields are trimmed first, so a password of only spaces counts as empty. That field
		// is also cleared before it shakes.
		if (loginName.length() < 1) {
			mUsernameEdit.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的帐号");
		} else if (TextUtils.isEmpty(password)) {
			mPasswordEdit.setText("");
			mPasswordEdit.startAnimation(shake);
			UIUtilities.showToast(this, "请输入密码");
		} else {
			doLogin(userType.getUserType());
		}
	}

	class NameAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Shows at most three stored accounts. For example, 5 rows show 3, 2 rows show 2, and
			// a null list shows 0, so getItem is only asked for positions that exist.
			int count = 3;
			if (historyAcountList == null) {
				count = 0;
			} else if (historyAcountList.size() <= 3) {
				count = historyAcountList.size();
			}
			return count;
		}

		@Override
		public AccountData getItem(int position) {
			return historyAcountList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public NameAdapter() {
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.login_user_list_item2, null);
				viewHolder = new ViewHolder();
				viewHolder.tvUsPhone = (TextView) convertView.findViewById(R.id.tvUsPhone);
				viewHolder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final AccountData item = getItem(position);
			viewHolder.tvUsPhone.setText(item.getLoginname());
			// The listener is recreated on every bind so it captures the item currently in this
			// row, even when a recycled view is reused. Tapping deletes every stored row with that
			// login name, clears the username field if it shows the same name, then reloads
			// history and refreshes the list.
			viewHolder.imgHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DataHelper dataHelper = DataHelper.getHelper(LoginActivity.this);
					try {
						final DeleteBuilder<AccountData, Integer> deleteBuilder = dataHelper.getAccountDao().deleteBuilder();
						deleteBuilder.where().eq("loginName", item.getLoginname());
						final int result = deleteBuilder.delete();
						LogUtils.i("AccountData().deleteBuilder().delete():"+ result);
						if (mUsernameEdit.getEditableText().toString().trim().equals(item.getLoginname())) {
							mUsernameEdit.setText("");
						}
						getHistoryAccount();
						nameAdapter.notifyDataSetChanged();
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			public TextView tvUsPhone;
			public TextView tvUsType;
			public ImageView imgHead;
		}
	}
	
	/**
	 * Logs the Des3 encoding of each fixed sample string. A failure on one entry is printed and
	 * the loop continues with the next.
	 */
	private void testDes()
	{
		String strs[] = {"1000_600051421","1000_611963530","1000_611963531","1000_600051423","1000_611963532"};
		
		for (int i = 0; i < strs.length; i ++)
		{
			try {
				LogUtils.e("account: "+strs[i]+" , encode: "+Des3.encode(strs[i]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Sends the credential login for role type (3 is parent, anything else is sent as 1). The
	 * progress dialog stays up through the later steps until a failure path or the IM callback
	 * dismisses it.
	 */
	private void doLogin(int type) {
		try {
			LogUtils.d("login hasSavePasswd="+(savePasswd != null));
			ProgressDialogUtils.showProgressDialog("登录中，请稍候。", this, true);
			loginBtn.setEnabled(false);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "login");
			params.put("user_type", (type==3)?"3":"1");
			params.put("account", loginName);
			
			// A stored account sends its saved hash unchanged, and password is set to that hash so
			// onLoginSuccess stores the same value again. A typed password is hashed once here.
			// Whichever value is sent is also what gets saved.
			if (savePasswd != null)
			{
				params.put("password", savePasswd);
				password = savePasswd;
			}
			else
			{
				password = Utilities.md5(password);
				params.put("password", password);
			}

			String IMEI = Utilities.getIMEI(this);
			// A device id that cannot be read becomes an empty string rather than null.
			if (IMEI == null) {
				IMEI = "";
			}
			String verNo = Utils.getVersionCode(this);
			String netType = Utilities.getNetworkType(this);
			String deviceInfo = Build.MODEL+","+Build.VERSION.RELEASE+","+"a01,"+verNo+","+netType+","+IMEI;
			params.put("term_manufacturer", "a01,"+verNo);
			MobclickAgent.onEvent(this, "login");
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
					Consts.SERVER_URL, Request.Method.POST,params,false,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							loginBtn.setEnabled(true);
							System.out.println("response ret=" + response.optInt("ret"));
							// ret 0 means the server accepted the login. A user object with an
							// empty token still counts as a failure and goes to the generic error
							// handler.
							if (response.optInt("ret") == 0) {
								try {
									AccountData user = AccountData
											.parseFromJson(response
													.optJSONObject("data"));
									if (user != null
											&& !"".equalsIgnoreCase(user
													.getToken())) {
										// 登陆班级圈子
										loginClassService(String.valueOf(user.getUserId()));
										onLoginSuccess(user);
									} else {
										ProgressDialogUtils.dismissProgressBar();
										StatusUtils.handleOtherError("登录失败：userInfo为空",LoginActivity.instance);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							} else {
								ProgressDialogUtils.dismissProgressBar();
								StatusUtils.handleStatus(response,
										LoginActivity.instance);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loginBtn.setEnabled(true);
							ProgressDialogUtils.dismissProgressBar();
							StatusUtils.handleError(error,
									LoginActivity.instance);

						}
					});
			BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
			loginBtn.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guest variant of doLogin. It always hashes the fixed password and ignores any stored
	 * savePasswd. Failures only dismiss the progress dialog and re-enable the button, with no
	 * message shown.
	 */
	private void doLoginYouke(int type) {
		try {
			LogUtils.d("login hasSavePasswd="+(savePasswd != null));
			ProgressDialogUtils.showProgressDialog("努力加载中，请稍候。", this, true);
			loginBtn.setEnabled(false);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "login");
			params.put("user_type", (type==3)?"3":"1");
			params.put("account", loginName);

			password = Utilities.md5(password);
			params.put("password", password);

			String IMEI = Utilities.getIMEI(this);
			if (IMEI == null) {
				IMEI = Build.MODEL;
			}
			String verNo = Utils.getVersionCode(this);
			params.put("term_manufacturer", "a01,"+verNo);
			MobclickAgent.onEvent(this, "login");
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
					Consts.SERVER_URL, Request.Method.POST,params,false,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							loginBtn.setEnabled(true);
							System.out.println("response ret=" + response.optInt("ret"));
							if (response.optInt("ret") == 0) {
								try{
									AccountData user = AccountData
											.parseFromJson(response
													.optJSONObject("data"));
									if (user != null
											&& !"".equalsIgnoreCase(user
													.getToken())) {
										// Marking the user as a guest before saving keeps this row
										// out of the history lists. It also makes getContactsList
										// open MainActivity directly, skipping the IM login.
										user.setYoukeType(1);
										onLoginSuccess(user);
									} else {
										ProgressDialogUtils.dismissProgressBar();
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							} else {
								ProgressDialogUtils.dismissProgressBar();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loginBtn.setEnabled(true);
							ProgressDialogUtils.dismissProgressBar();
						}
					});

			BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
			loginBtn.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the signed-in user as the only default and last-login row, replaces its children,
	 * publishes the role, then starts the background setup. A database error shows a message, but
	 * the thread seeding and the contact fetch still run afterwards.
	 */
	protected void onLoginSuccess(AccountData user) {
		usr = user;
		List<AccountChild> childs = user.getStudentData();
		DataHelper helper = getDBHelper();
		try {
			// Resetting the flags on every row first keeps at most one row flagged, which the
			// lookup in onCreate relies on.
			helper.getAccountDao().updateRaw(
					"update AccountData set defaultUser = 0");
			helper.getAccountDao().updateRaw(
					"update AccountData set lastLoginUser = 0");
			// The login name comes from the form (or the fixed guest name), not from the server
			// reply. When the checkbox is unticked, an empty password is stored, which later reads
			// as "no saved password".
			user.setLoginname(loginName);
			if (isSavePassd) {
		        user.setLoginpwd(password);
			} else {
				user.setLoginpwd("");
			}
			
			user.setDefaultUser(1);
			user.setLastLoginUser(1);
			user.setLoginDate(System.currentTimeMillis());
			// Role number followed by login name, for example role 3 and name "alice" give
			// "3alice". createOrUpdate then writes the row by its id.
			user.setNametype(user.getUserType()+user.getLoginname());
			helper.getAccountDao().createOrUpdate(user);
			LogUtils.e("--------------->loginInfo:" + user.toString());
			// Child rows are replaced only when the reply lists children: the old rows for this
			// user id are deleted, and the first new child becomes the default. An empty or
			// missing list leaves the existing rows untouched.
			if (childs != null && childs.size() > 0) {
				DeleteBuilder<AccountChild, Integer> deleteBuilder = helper
						.getAccountChildDao().deleteBuilder();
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
			mApp.notifyAccountChanged();
			SharedPreferences sp = BaseApplication.getInstance().getSp();
			int userType = user.getUserType();
			SharedPreferences.Editor editor = sp.edit();
			// Only role 1 is treated as teacher. Every other role is published as parent, both in
			// preferences and in the two static flags.
			if (userType == 1) {
				editor.putString("user_type", 1 + "");
				NetVclass.IS_TEACHER = true;
				Consts.is_Teacher = true;
				
			} else {
				editor.putString("user_type", 3 + "");
				NetVclass.IS_TEACHER = false;
				Consts.is_Teacher = false;
			}
			editor.commit();
		} catch (android.database.SQLException e) {
			e.printStackTrace();
			StatusUtils.handleOtherError("网络通讯异常", instance);
		} catch (SQLException e) {
			e.printStackTrace();
			StatusUtils.handleOtherError("网络通讯异常", instance);
		}
			// Each placeholder row is seeded on its own thread, and nothing waits for them.
			// getContactsList is requested at once and may finish before the threads do.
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
		getContactsList();
	}

	/**
	 * Fetches temporary groups from the test server URL and stores them when the result is 1. On
	 * every outcome, including a network error, it then starts the IM login, using the Des3
	 * encoding of the IM user name as the password.
	 */
	private void getTempGroupList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getTempGroups");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL_TEST, Request.Method.POST,params,true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if(response.optInt("result") == 1){
							LogUtils.d("getTempGroupList suceed");
							try {
								List<ClazzWorkContactGroup> gpList = new ArrayList<ClazzWorkContactGroup>();
								JSONArray array = response.optJSONArray("data");
								if(array != null && array.length() > 0){
									for (int i = 0; i < array.length(); i++) {
										ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
										GroupTemp gpTemp = GroupTemp.parseFromJson(array.getJSONObject(i));
										groupItem.group_id = gpTemp.getGroupid();
										groupItem.group_name = gpTemp.getGroupname();
										groupItem.type = 1;
										groupItem.school_name = "";
										gpList.add(groupItem); 
									}
									// Only a non-empty array is written. An empty or missing array
									// writes nothing but still continues to the IM login below.
									updateGroupTempDb(gpList);
								}else {
									LogUtils.e("login no temp group!!!");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else {
							StatusUtils.handleStatus(response,
									LoginActivity.this);
						}
						// usr must already hold the signed-in user, so this request has to be sent
						// only after onLoginSuccess.
						usrName = "1034_"+usr.getUserId();
						try {
							String pwd = Des3.encode(usrName);
							LogUtils.e("chat-------------->login activity usrName="+usrName+" isLogin="+IMClient.getInstance().isLoggedIn());
							IMClient.getInstance().login(usrName, pwd, LoginActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.d("getTempGroupList failed");
						ProgressDialogUtils.dismissProgressBar();
						Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
						usrName = "1034_"+usr.getUserId();
						try {
							String pwd = Des3.encode(usrName);
							LogUtils.e("chat-------------->login activity usrName="+usrName+" isLogin="+IMClient.getInstance().isLoggedIn());
							IMClient.getInstance().login(usrName, pwd, LoginActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);
	}
	
	/**
	 * For each group, this inserts the contact group and a thread row under the current account
	 * name, with buddy id "1034" joined to the group id as text. One broadcast is sent after all
	 * rows. An exception stops the remaining inserts and skips the broadcast.
	 */
	private void updateGroupTempDb(List<ClazzWorkContactGroup> list) {
		LogUtils.i("updateGroupTempDb list size="+list.size());
		String lgName = getAccountName();
		try {
			DataSource dataSource = mApp.getDataSource();
			for (ClazzWorkContactGroup groupItem: list) {
					dataSource.insertContactGroup(lgName, groupItem);

					ContentValues cv = new ContentValues();
					cv.put("buddy_id", "1034" + groupItem.group_id);
					cv.put("body", "");
					cv.put("type", 1);
					cv.put("is_inbound", 0);
					cv.put("sent_time", System.currentTimeMillis());
					cv.put("account_name", lgName);
					cv.put("chat_type", 1);
					cv.put("thread_type", 5);
					cv.put("outbound_status", 1);
					cv.put("org_name", groupItem.group_name);
					getContentResolver().insert(Ws.ThreadTable.CONTENT_URI,cv);
			}
			LogUtils.d("updateGroups>>>>>>>>>>>>>>>>>>> 添加临时群成功");
			sendBroadcast(new Intent("com.ralsarex.educloud.ah.threadtable.changed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every thread row that belongs to the current account name. Errors are only printed.
	 */
	private void deletThreadHistory() {
		LogUtils.i("---> clear threadtable login!!!");
		try {
			getContentResolver().delete(Ws.ThreadTable.CONTENT_URI, "account_name=?", new String[] { getAccountName() });
			LogUtils.i("---> clear threadtable sucess login!!!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the contact group list after login and stores it under the current account name. A
	 * result other than 1 ends the flow with the dialog dismissed. Guests get no toast on failure.
	 */
	private void getContactsList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "grouplist");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL, Request.Method.POST,params,true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int result = response.getInt("result");
							// has_shortdn is read before the result check, so the static flag is
							// updated even when the request fails; a missing field reads as 0.
							NetVclass.HAS_SHORTDN = response.optInt("has_shortdn");
							if (result != 1) {
								ProgressDialogUtils.dismissProgressBar();
								if(usr.getYoukeType() != 1) {
									Toast.makeText(LoginActivity.this, "登录失败",
											Toast.LENGTH_SHORT).show();
								}
								return;
							}
							List<ClazzWorkContactGroup> data = ClazzWorkContactGroup
									.fromJsonObject(response);
							DataSource dataSource = LoginActivity.this
									.mApp.getDataSource();
							dataSource.insertContact(getAccountName(), data);
							// Class ids are collected only for parent accounts. For groups with
							// type 0, when has_shortdn is not 1, the loop stops at the first such
							// group and collects nothing.
							for (ClazzWorkContactGroup group : data) {
								if (group.type == 0
										&& !NetVclass.IS_TEACHER) {
									if (NetVclass.HAS_SHORTDN != 1) {
										break;
									}
									NetVclass.CLAZZID.add(Long.valueOf(group.classid));
								}
							}
							// 游客登录标识
							if (usr.getYoukeType() == 1) {
								sendToMainActivity(1);
								return;
							}
							// The IM name is "1034_" followed by the user id, and its Des3
							// encoding serves as the IM password. This activity's onSuccess or
							// onError completes the login screen.
							usrName = "1034_"+usr.getUserId();
							try {
								String pwd = Des3.encode(usrName);
								LogUtils.e("chat-------------->login activity usrName="+usrName+" isLogin="+IMClient.getInstance().isLoggedIn());
								IMClient.getInstance().login(usrName, pwd, LoginActivity.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
							ProgressDialogUtils.dismissProgressBar();
							if(usr.getYoukeType() != 1) {
								Toast.makeText(LoginActivity.this, "登录失败",
									Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						L.e(this, "get contacts fail :" + error.getMessage());
						ProgressDialogUtils.dismissProgressBar();
						Toast.makeText(LoginActivity.this,
								">>>>>>>>>初始化数据异常", Toast.LENGTH_SHORT)
								.show();
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest,TAG);

	}

	/**
	 * Logs into the class service for userid. The returned token is saved in preferences under the
	 * account name plus "_class_token", even when it is empty. Only a non-empty token goes on to
	 * loginIm, and failures only show a toast.
	 */
	private void loginClassService(final String userid) {
		loginTask = new LoginTask(
				RequestUtils.createLoginClazzWorkParams(userid)) {
			@Override
			protected void onFailed(Exception e) {
				L.w(this, "API/LoginTask  error");
				Toast.makeText(LoginActivity.this,
						"IM服务器通信异常", Toast.LENGTH_SHORT)
						.show();

			}

			@Override
			protected void onSucceed(LoginResult result) {
				SharedPreferences sp = BaseApplication.getInstance().getSp();
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(getAccountName() + "_class_token", result.token).commit();
				
				if (!TextUtils.isEmpty(result.token)) {
					// userid was built from the numeric user id with String.valueOf, so parseLong
					// turns it back into the same number.
					loginIm(result.token, getAccountName(), Long.parseLong(userid));
				}
			}
		};
		loginTask.execute();
	}

	/**
	 * Static, so other screens can call it. The chat-service login is queued until the
	 * application's service connection exists. A RemoteException is only printed.
	 */
	public static void loginIm(final String token, final String name,
			final long uid) {
	    BaseApplication.getInstance().callWhenServiceConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.getInstance().getChatService().login(token, name, uid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
	}
	/**
	 * haslogin 1 reports a full login and 0 an IM failure. finish removes the login screen either
	 * way, so Back does not return here.
	 */
	private void sendToMainActivity(int isSucess) {
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("haslogin", isSucess);
		startActivity(intent);
		finish();
	}

	/**
	 * Seeds a placeholder message (type 14, thread_type 2) for the current account, but only when
	 * ThreadTable has no row for this account with msg_type 14. Returns true when nothing was
	 * needed or the insert worked, and false when the insert threw.
	 */
	private boolean initJxView() {
		boolean success = true;
		L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 开始初始化家校");
		if (!hasJxThread()) {
			ContentValues cv = null;
			try {
				cv = new ContentValues();
				cv.put("buddy_id", 14);
				cv.put("sender_id", 0);
				cv.put("body", "");
				cv.put("type", 14);
				cv.put("outbound_status", 1);
				cv.put("is_inbound", 0);
				cv.put("sent_time", DateUtils.getNowBeforeWeek());
				cv.put("account_name", getAccountName());
				cv.put("chat_type", 1);
				cv.put("thread_type", 2);

				getContentResolver()
						.insert(Ws.MessageTable.CONTENT_URI, cv);
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化家校成功");
			} catch (Exception e) {
				e.printStackTrace();
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化家校失败");
				success = false;
			}
		}
		return success;
	}

	/**
	 * Same pattern as initJxView for message type 9 with thread_type 4, checked with
	 * hasNewsThread.
	 */
	private boolean initNewsView() {
		boolean success = true;
		L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 开始初始化资讯");
		if (!hasNewsThread()) {
			ContentValues cv = null;
			try {
				cv = new ContentValues();
				cv.put("buddy_id", 9);
				cv.put("sender_id", 0);
				cv.put("body", "");
				cv.put("type", 9);
				cv.put("outbound_status", 1);
				cv.put("is_inbound", 0);
				cv.put("sent_time", DateUtils.getNowBeforeWeek());
				cv.put("account_name", getAccountName());
				cv.put("chat_type", 1);
				cv.put("thread_type", 4);
				getContentResolver().insert(
						Ws.MessageTable.CONTENT_URI, cv);
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化资讯成功");
			} catch (Exception e) {
				e.printStackTrace();
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化资讯失败");
				success = false;
			}
		}
		return success;
	}

	/**
	 * Same pattern for message type 12 with thread_type 3. Unlike the other two, its body is a
	 * default text from resources rather than an empty string.
	 */
	private boolean initSyllabusView() {
		boolean success = true;
		L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 开始初始化课程表");
		if (!hasSyllabusThread()) {
			ContentValues cv = null;
			try {
				cv = new ContentValues();
				cv.put("buddy_id", 12);
				cv.put("sender_id", 0);
				cv.put("body", getResources().getString(R.string.syllabus_default_txt));
				cv.put("type", 12);
				cv.put("outbound_status", 1);
				cv.put("is_inbound", 0);
				cv.put("sent_time", DateUtils.getNowBeforeWeek());
				cv.put("account_name", getAccountName());
				cv.put("chat_type", 1);
				cv.put("thread_type", 3);
				getContentResolver().insert(
						Ws.MessageTable.CONTENT_URI, cv);
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化课程表成功");
			} catch (Exception e) {
				L.d("initHudongView", ">>>>>>>>>>>>>>>>>>> 初始化课程表败");
				success = false;
			}
		}
		return success;
	}

	/**
	 * Counts ThreadTable rows for the current account with msg_type 14 and closes the cursor. A
	 * null cursor counts as "no row", so the caller goes ahead with the insert.
	 */
	private boolean hasJxThread() {
		boolean hasIndex = false;
		ContentResolver resolver = getContentResolver();
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI,
				null, "account_name=? and msg_type=?",
				new String[] { getAccountName(), "14" }, null);
		if (cr != null) {
			int num = cr.getCount();
			cr.close();
			hasIndex = num > 0;
		}
		return hasIndex;
	}

	private boolean hasNewsThread() {
		boolean hasIndex = false;
		ContentResolver resolver = getContentResolver();
		Cursor cr = resolver.query(Ws.ThreadTable.CONTENT_URI,
				null, "account_name=? and msg_type=?",
				new String[] { getAccountName(), "9" }, null);
		if (cr != null) {
			int num = cr.getCount();
			cr.close();
			hasIndex = num > 0;
		}
		return hasIndex;
	}

	private boolean hasSyllabusThread() {
		boolean hasIndex = false;
		Cursor cr = getContentResolver().query(Ws.ThreadTable.CONTENT_URI,
				null, "account_name=? and msg_type=?",
				new String[] { getAccountName(), "12" }, null);
		if (cr != null) {
			int num = cr.getCount();
			cr.close();
			hasIndex = num > 0;
		}
		return hasIndex;
	}

	/**
	 * Username text that the avatar lookup last ran for. The comparison ignores case, so changing
	 * only letter case, such as from "abc" to "ABC", does not start a new lookup.
	 */
	private String lastTypedName;
	private AccountData account;
	private boolean defaultLogin;
	/**
	 * The account from the most recent successful server login. It is null until onLoginSuccess,
	 * and the group-list and temp-group callbacks read it.
	 */
	private AccountData usr = null;

    /**
     * Looks up stored rows by exact login name on every real change. Typing "abc" one character at
     * a time queries "a", "ab" and "abc". A match shows the avatar of the last matching row; no
     * match shows the default image.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
		public void onTextChanged(CharSequence s, int start, int 
                               before, int count) {
        	if (!lastTypedName.equalsIgnoreCase(mUsernameEdit.getText().toString())) {

        		lastTypedName = mUsernameEdit.getText().toString();

        		DataHelper mHelper = DataHelper.getHelper(LoginActivity.this);
        		List<AccountData> list              = null;
        		Map<String,Object> params = new HashMap<String, Object>();
        		params.put("loginname",mUsernameEdit.getText().toString());
        		try {
        			list = mHelper.getAccountDao().queryForFieldValues(params);
        		} catch (SQLException e) {
        			e.printStackTrace();
        		}
        		if(list != null && list.size() > 0) {
        			AccountData account = list.get(list.size() - 1);
        			mHeaderLayout.setVisibility(View.VISIBLE);
        			accountDefaultAvater.setVisibility(View.GONE);
        			accountAvater.setVisibility(View.VISIBLE);
        			imageLoader.displayImage(account.getAvatar(),accountAvater);
        		} else {
        			mHeaderLayout.setVisibility(View.VISIBLE);
        			accountDefaultAvater.setVisibility(View.VISIBLE);
        			accountAvater.setVisibility(View.GONE);
        			accountAvater.setImageDrawable(getResources().getDrawable(R.drawable.logo_aboutus));
        		}
        	}
        }

        @Override
		public void beforeTextChanged(CharSequence s, int
                               start, int count, int after) {}

        @Override
		public void afterTextChanged(Editable s) {}
    };
    
    private TextWatcher textPasswdWatcher = new TextWatcher() {
        @Override
		public void onTextChanged(CharSequence s, int start, int 
                               before, int count) {

        }

        @Override
		public void beforeTextChanged(CharSequence s, int
                               start, int count, int after) {
        	// Example: a stored account fills the field with the filler, and the watcher resets
        	// isDbPasswd during that fill. When the user later deletes a character while the field
        	// has focus, savePasswd is non-null and the flag is false, so savePasswd is cleared
        	// and the typed text is hashed at login. Edits while the field has no focus never
        	// clear it.
        	if (mPasswordEdit.isFocused() && !isDbPasswd && savePasswd != null)
        	{
        		savePasswd = null;
        		LogUtils.v("---> beforeTextChanged pwd, clear savePasswd");
        	}
        	isDbPasswd = false;
        }

        @Override
		public void afterTextChanged(Editable s) {}
    };
    
	/**
	 * Runs on a radio change, including the programmatic setChecked in onCreate. It takes the role
	 * from rdTypeList, reloads history, then prefills the newest stored account of that role or
	 * clears both fields.
	 */
	private RadioGroup.OnCheckedChangeListener typeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (rdbTeacher.getId() == checkedId) {
				LogUtils.i("is teacher");
				userType = rdTypeList.get(TYPE_TEACHER);
			} else if (rdbParent.getId() == checkedId) {
				LogUtils.i("is parent");
				userType = rdTypeList.get(TYPE_PARENT);

			}
			getHistoryAccount();
			if (historyAcountList != null && historyAcountList.size() > 0) {
				loginName = historyAcountList.get(0).getLoginname();
				savePasswd = historyAcountList.get(0).getLoginpwd();
				mUsernameEdit.setText(loginName);
				if (StringUtils.isEmpty(savePasswd)) {
					savePasswd = null;
					isDbPasswd = false;
					mPasswordEdit.setText("");
				} else {
					isDbPasswd = true;
					mPasswordEdit.setText("111111");
				}
			}
			else
			{
				loginName = null;
				savePasswd = null;
				isDbPasswd = false;
				mUsernameEdit.setText("");
				mPasswordEdit.setText("");
			}
			LogUtils.d("pop init type, hasSavePasswd:"+ (savePasswd != null) + " isDbPasswd=" + isDbPasswd);
		}
	};
	
	class TypeAdapter extends BaseAdapter {
		/**
		 * Builds its own teacher-then-parent list, separate from rdTypeList, in the same order so
		 * positions match roles.
		 */
		List<UserType> typeList = new ArrayList<UserType>();

		public TypeAdapter()
		{
			UserType teacherType = new UserType();
			teacherType.setUserType(1);
			teacherType.setTypeName(getResources().getString(R.string.teacher));
			typeList.add(teacherType);

			UserType parentType = new UserType();
			parentType.setUserType(3);
			parentType.setTypeName(getResources().getString(R.string.parent));
			typeList.add(parentType);
		}
		
		@Override
		public int getCount() {
			return typeList.size();
		}

		@Override
		public UserType getItem(int position) {
			return typeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(
						LoginActivity.this).inflate(
						R.layout.item_list_single_text_center, null);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.list_textshow);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			UserType item = getItem(position);
			viewHolder.textView.setText(item.getTypeName());
			// The text is forced to black regardless of the row layout's own color.
			viewHolder.textView.setTextColor(Color.rgb(0, 0, 0));

			return convertView;
		}

		class ViewHolder {
			public TextView textView;
		}
	}
	
	/**
	 * Only records the checkbox state. It is read once, in onLoginSuccess, when the password is
	 * stored.
	 */
	private CompoundButton.OnCheckedChangeListener savePassdListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			LogUtils.i("passd ischeck = "+isChecked);
			isSavePassd = isChecked;
		}
	};

	/**
	 * Held so that onDestroy can cancel it if it is still running.
	 */
	LoginTask loginTask;
	
	/**
	 * Pairs a role number (1 teacher, 3 parent) with its display label, for the pop-up and the
	 * radio buttons.
	 */
	private class UserType {
		int userType;
		String userTypeName;
		
		public int getUserType() {
			return userType;
		}
		
		public void setUserType(int userType) {
			this.userType = userType;
		}
		
		public String getTypeName() {
			return userTypeName;
		}
		
		public void setTypeName(String userTypeName) {
			this.userTypeName = userTypeName;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application flag is true only while this screen is in the foreground, and onPause
		// clears it.
		BaseApplication.getInstance().setInLoginActivity(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.getInstance().setInLoginActivity(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an unfinished class-service task and every Volley request tagged with TAG.
		// Cancelled Volley requests deliver no response, so their listeners do not run after the
		// activity is destroyed.
		if(loginTask != null && loginTask.getStatus() != MyAsyncTask.Status.FINISHED){
			loginTask.cancel(true);
	    }
		BaseApplication.getInstance().cancelPendingRequests(TAG);
	}

	@Override
	public void onError(int code) {
		LogUtils.e("chat-------------->im login err, code="+code);
		ProgressDialogUtils.dismissProgressBar();
		sendToMainActivity(0);
	}

	@Override
	public void onSuccess()
	{
		LogUtils.d("chat-------->login sucess, thread id=" + Thread.currentThread().getId());
		mApp.setChatUserId(usrName);
		mApp.setHasLoginIm(true);
		ProgressDialogUtils.dismissProgressBar();		
		sendToMainActivity(1);
	}
}
