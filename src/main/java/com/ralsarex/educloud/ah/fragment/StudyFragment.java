/*
 * Shows a header with the avatar, a two-button radio group and a manage-apps button, and swaps the
 * content area between a study page and an app page. onCreate builds a fragment pager adapter that
 * maps radio button IDs to page fragments. onCreateView wires the views and picks labels and a
 * tips image from the stored user type. It also attaches check listeners that place the checked
 * button's page into the content container and show or hide the manage button, then posts a click
 * on the study button. onClick opens the slide menu, starts the app manager or hides the tips
 * overlay, and onResume reloads the avatar.
 */
package com.ralsarex.educloud.ah.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.AppManagerActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.widget.CircularImage;

/**
 * TargetApi only quiets lint about the JELLY_BEAN background call in onCreateView; that call is
 * still guarded by a runtime SDK check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class StudyFragment extends BaseFragment implements View.OnClickListener{
	
	private CircularImage mAvatar;
	
	private TextView mTitle;
	
	private RadioGroup mBtnFrame;
	
	private RadioButton mStudyBtn;
	
	private RadioButton mAppBtn;
	
	private FrameLayout mContainer;
	
	private FragmentPagerAdapter mFragmentPagerAdapter;
	
	private AccountData mAccount;
	
	private View mView;
	
	private Button mConfigBtn;
	
	private ImageView tipsPage;
	
	public static StudyFragment newInstance() {
		StudyFragment fragment = new StudyFragment();
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onCreateView loads the avatar from this account, and onResume reads the account again so
		// a change made while paused is shown.
		mAccount = getCurAccount();
		
		// Pages are keyed by the radio button view IDs, not by 0-based positions. The check
		// listeners pass buttonView.getId() as the position, so getItem switches on R.id values
		// and any other value yields a JxHomeFragment. Those manual calls never consult getCount.
		// support-v4 r7 has no child fragment manager: the pages live in the activity's, in this
		// view's container.
		mFragmentPagerAdapter = new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				BaseFragment f = null;
				switch (position) {
				case R.id.study_btn:
					f = StudyShowFragment.newInstance();
					break;
				case R.id.app_btn:
					f = AppFragment.create(R.string.tab_txt_app);
					break;
				default:
					f = JxHomeFragment.newInstance();
					break;
				}
				return f;
			}
			
			@Override
			public int getCount() {
				return 2;
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to its
		// container itself.
		mView = inflater.inflate(R.layout.fragment_study, container, false);
		tipsPage = (ImageView)mView.findViewById(R.id.tips_study_page);
		tipsPage.setOnClickListener(this);
		mAvatar = (CircularImage) mView.findViewById(R.id.user_avater);
		imageLoader.displayImage(mAccount.getAvatar(), mAvatar);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mTitle.setVisibility(View.GONE);
		mBtnFrame = (RadioGroup) mView.findViewById(R.id.btn_frame);
		mBtnFrame.setVisibility(View.VISIBLE);
		mStudyBtn = (RadioButton) mView.findViewById(R.id.study_btn);
		mAppBtn = (RadioButton) mView.findViewById(R.id.app_btn);
		mContainer = (FrameLayout) mView.findViewById(R.id.content);

		mConfigBtn = (Button)mView.findViewById(R.id.jia_button);
		mConfigBtn.setText("管理应用");
		mConfigBtn.setOnClickListener(this);
		
		// An absent preference reads as "1", so an unset user type gets the teach label and the
		// tips_study_tc image; every other value gets the study label and image.
		String userType = BaseApplication.getInstance().getSp().getString("user_type", "1");
		if(userType.equals("1")){
			mStudyBtn.setText(R.string.tab_txt_teach);
			hideTipsPage("page_study", tipsPage, R.drawable.tips_study_tc,userType);
		} else {
			mStudyBtn.setText(R.string.tab_txt_study);
			hideTipsPage("page_study", tipsPage, R.drawable.tips_study,userType);
		}
		
		// Clearing the background leaves the button as plain text; setBackground exists only from
		// API 16, so older devices use the deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){  
			mConfigBtn.setBackground(null);  
        }else{  
        	mConfigBtn.setBackgroundDrawable(null);
        }
		// The inflated button already has layout params from its parent, so they are edited in
		// place and set back to shrink it to its text.
		ViewGroup.LayoutParams params = mConfigBtn.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mConfigBtn.setLayoutParams(params);
		mConfigBtn.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
		
		mStudyBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// FragmentPagerAdapter looks for a fragment tagged with the container ID and
					// this item ID (the button ID) and attaches it if found; otherwise it calls
					// getItem and adds the result, so each page is created once and reused.
					Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(mContainer, buttonView.getId());
					// FragmentPagerAdapter only uses the fragment argument here, so the position 0
					// does not matter; the fragment becomes the primary item and the previous
					// primary stops being marked as visible.
					mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
					// instantiateItem only queues a transaction; finishUpdate commits it, and
					// without this call the page would never show.
					mFragmentPagerAdapter.finishUpdate(mContainer);
					// The manage-apps button is shown only while the app page is checked.
					mConfigBtn.setVisibility(View.GONE);
				}
			}
		});
		
		mAppBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(mContainer, buttonView.getId());
					mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, fragment);
					mFragmentPagerAdapter.finishUpdate(mContainer);
					mConfigBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		// This must run after both listeners are set. Clicking checks the study button, which
		// shows the first page and hides the manage button. It is posted so that the page's
		// transaction runs once this view is in the window and the host's transaction is done.
		mView.post(new Runnable() {
			@Override
			public void run() {
				mStudyBtn.performClick();
			}
		});
        
		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_avater:
			// slideMenu is a static field on MainActivity, so this works without a reference to
			// the hosting activity; the menu is opened only when it is closed, in a runnable
			// posted after the current click finishes.
			if (!MainActivity.slideMenu.isMenuShowing()) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						MainActivity.slideMenu.showMenu(true);
					}
				});
			}
			break;
		case R.id.jia_button:
			// Opens the app manager screen, and this button is visible only on the app page.
			Intent it = new Intent(getActivity(),AppManagerActivity.class);
			getActivity().startActivity(it);
			break;
		case R.id.tips_study_page:
			// The tips overlay covers the page until it is tapped once, and nothing here shows it
			// again.
			tipsPage.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	 @Override
	 public void onResume() {
		 super.onResume();
		 // The account can be null here, so the avatar is refreshed only when there is one.
		 mAccount = getCurAccount();
		 if (mAccount != null) {
				imageLoader.displayImage(mAccount.getAvatar(), mAvatar);
		 }
	 }

}
