/*
 * Shows the signed-in account in the side menu and turns menu taps into content switches, activity
 * launches or logout. showAccount runs on every resume, so the header and the phone and child rows
 * follow the current account after returning from other screens. Logout signs out of the IM client
 * and the chat service, clears the default account and returns to the login screen.
 */
package com.ralsarex.educloud.ah.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.JxActivity;
import com.ralsarex.educloud.ah.activity.LoginActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.PhoneSettingActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.im.service.IChatService;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.lib.util.LogUtils;

import info.emm.messenger.IMClient;

/**
 * 侧滑菜单：当前登录的帐号，消息、通讯录、学习页面，修改手机号码，切换孩子（家长），退出登录
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {

	private ImageView mAvatar;
	private TextView mName;
	private TextView mAccount;
	private View mPhoneSetting;
	private View mChildSwitch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		mAvatar = (ImageView) view.findViewById(R.id.menu_avatar);
		mName = (TextView) view.findViewById(R.id.menu_name);
		mAccount = (TextView) view.findViewById(R.id.menu_account);
		mPhoneSetting = view.findViewById(R.id.menu_phone_setting);
		mPhoneSetting.setOnClickListener(this);
		view.findViewById(R.id.menu_messages).setOnClickListener(this);
		view.findViewById(R.id.menu_contacts).setOnClickListener(this);
		view.findViewById(R.id.menu_study).setOnClickListener(this);
		mChildSwitch = view.findViewById(R.id.menu_child_switch);
		mChildSwitch.setOnClickListener(this);
		view.findViewById(R.id.menu_logout).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showAccount();
	}

	/** 当前帐号：头像、姓名、登录名和身份 */
	private void showAccount() {
		AccountData account = getCurAccount();
		if (account == null) {
			return;
		}
		// Guest and teacher come from two separate account fields and are checked independently
		// below.
		boolean guest = account.getYoukeType() == 1;
		boolean teacher = account.getUserType() == 1;
		ImageUtils.displayAvatar(account.getAvatar(), mAvatar);
		// The name falls back in order: the guest label, then the user name when non-empty, then
		// the login name.
		if (guest) {
			mName.setText(R.string.menu_guest);
		} else if (account.getUserName() != null && account.getUserName().length() > 0) {
			mName.setText(account.getUserName());
		} else {
			mName.setText(account.getLoginname());
		}
		// Example: a non-guest teacher with login name "t01" gets "t01", two spaces, then the
		// teacher string. A guest gets only the role string.
		mAccount.setText((guest ? "" : account.getLoginname() + "  ")
				+ getString(teacher ? R.string.teacher : R.string.parent));
		// 游客没有自己的手机号码
		mPhoneSetting.setVisibility(guest ? View.GONE : View.VISIBLE);
		// 家长才有孩子可切换
		mChildSwitch.setVisibility(teacher ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Messages picks MainFragment when the login type is 1 and MainFragment2 otherwise. These
		// first three cases replace the main content instead of starting an activity.
		case R.id.menu_messages:
			((MainActivity) getActivity()).switchContent(getLoginType() == 1 ? new MainFragment() : new MainFragment2());
			break;
		case R.id.menu_contacts:
			((MainActivity) getActivity()).switchContent(CopyOfContactsFragment.newInstance());
			break;
		case R.id.menu_study:
			((MainActivity) getActivity()).switchContent(StudyFragment.newInstance());
			break;
		case R.id.menu_phone_setting:
			startActivity(new Intent(getActivity(), PhoneSettingActivity.class));
			break;
		case R.id.menu_child_switch:
			startActivity(new Intent(getActivity(), JxActivity.class));
			break;
		case R.id.menu_logout:
			logout();
			break;
		default:
			break;
		}
	}

	/** 退出即时通讯和聊天服务，回到登录页 */
	private void logout() {
		IMClient.getInstance().logOut();
		// no default account until the next login sets one: BootupReceiver does not restart ChatService for it
		try {
			// Every account loses the default flag, not only the current one. A failure is only
			// logged and logout goes on.
			getDBHelper().getAccountDao().updateRaw("update AccountData set defaultUser = 0");
		} catch (java.sql.SQLException e) {
			LogUtils.e("MenuFragment, logout", e);
		}
		mApp.notifyAccountChanged();
		IChatService chatService = BaseApplication.getInstance().getChatService();
		// With no chat service, only the IM client logout above applies.
		if (chatService != null) {
			try {
				chatService.logout();
			} catch (RemoteException e) {
				LogUtils.e("MenuFragment, chat service logout", e);
			}
		}
		mApp.setHasLoginIm(false);
		startActivity(new Intent(getActivity(), LoginActivity.class));
		// Finishing after starting the login screen keeps the back key from returning to the
		// signed-in screens.
		getActivity().finish();
	}
}
