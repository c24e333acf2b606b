/*
 * Shows the contacts screen: the avatar opens the side menu, a tip overlay can be tapped away, and
 * the body depends on the account. Accounts with youke type 1 see only a text, origin 1 accounts
 * see a no-rights notice, and the rest get a three-page pager whose tab titles and sliding cursor
 * follow the selected page. The batch invite button starts LoadContacts, which reads invitable
 * contacts off the main thread, removes duplicates, and queues them in inviteInfos. sendInvite
 * then posts that queue to the server, and on success marks each sent contact as invited in the
 * data source.
 */
package com.ralsarex.educloud.ah.fragment;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.quickbar.InviteInfo;
import com.ralsarex.educloud.ah.activity.quickbar.InviteInfos;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.app.BaseFragment;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.ProgressDialogUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.educloud.ah.widget.MyViewPager;
import com.ralsarex.lib.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CopyOfContactsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Also used as the Volley request tag, so requests from this screen can be found or cancelled
     * by it.
     */
    public static final String TAG = "CopyOfContactsFragment";

    private TextView title1;
    private TextView title2;
    private TextView title3;
    private MyViewPager mViewPager;
    private ClazzSectionsPagerAdapter mSectionsPagerAdapter;
    private ImageView cursorImage;
    /**
     * Half the width of one tab in pixels, set by initTitle; the cursor image is shifted by this
     * amount and the page-change listener uses it to compute each step.
     */
    private int offset = 0;
    /**
     * Index of the page the cursor currently sits under; each slide animation starts from it.
     */
    private int currIndex = 0;
    /**
     * Added to the cursor step width; nothing here assigns it, so it keeps its initial 0.
     */
    private int bmpW;
    private AccountData account;
    private TextView tvTitle;
    private CircularImage mAvatar;
    private LinearLayout allLayout;
    private TextView youkeText;
    private TextView tvBatchInvite;
    private View mView;
    /**
     * Decides between three tabs and two tabs; set in onCreateView before initTitle reads it.
     */
    private boolean ishowClazz = true;
    protected DataSource mDataSource = BaseApplication.getInstance().getDataSource();
    private ImageView tipsPage;
    /**
     * Queue of contacts to invite. LoadContacts fills it, sendInvite sends it, and it is emptied
     * when the server replies.
     */
    private InviteInfos inviteInfos = new InviteInfos();

    /**
     * Returns a new instance of this fragment.
     */
    public static CopyOfContactsFragment newInstance() {
        // The arguments bundle is empty; it is set so the fragment always has arguments.
        CopyOfContactsFragment fragment = new CopyOfContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and read again in onResume so the avatar follows account changes.
        account = getCurAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_contacts1, container, false);
        tipsPage = (ImageView) mView.findViewById(R.id.tips_contacts_page);
        // Login type 1 gets its own tip image and the key "1"; any other type passes its own
        // number as text.
        if (1 == getLoginType()) {
            hideTipsPage("page_contacts", tipsPage, R.drawable.tips_contacts_tc, "1");
        } else {
            hideTipsPage("page_contacts", tipsPage, R.drawable.tips_contacts, getLoginType() + "");
        }
        tipsPage.setOnClickListener(this);
        mAvatar = (CircularImage) mView.findViewById(R.id.user_avater);
        imageLoader.displayImage(account.getAvatar(), mAvatar);
        tvTitle = (TextView) mView.findViewById(R.id.tvTitle);
        mAvatar.setOnClickListener(this);
        allLayout = (LinearLayout) mView.findViewById(R.id.linear_layout_1);
        youkeText = (TextView) mView.findViewById(R.id.isyouke_showtext);
        // Returns early, so the pager, the cursor and the invite button are never set up and
        // mSectionsPagerAdapter stays null for this view.
        if (account.getYoukeType() == 1) {
            youkeText.setVisibility(View.VISIBLE);
            allLayout.setVisibility(View.GONE);
            return mView;
        }

        mViewPager = (MyViewPager) mView.findViewById(R.id.clazz_pager);
        cursorImage = (ImageView) mView.findViewById(R.id.cursor_image);
        tvBatchInvite = (TextView) mView.findViewById(R.id.tvBatchInvite);
        // Each tap starts a new LoadContacts task, which appends to the shared invite queue.
        tvBatchInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("--->rlyInvite is onClicked!!");
                new LoadContacts().execute();
            }
        });
        TextView tvNoRight = (TextView) mView.findViewById(R.id.tvNoRight);
        LinearLayout lyTabs = (LinearLayout) mView.findViewById(R.id.lyTabs);
        ImageView imgBase = (ImageView) mView.findViewById(R.id.imgBase);
        List<ClazzWorkContactGroup> classRooms = mApp.getDataSource()
                .getContactClass(getAccountName());
        // the class tab is only shown for more than one class
        if (classRooms.size() > 1)
            ishowClazz = true;
        else
            ishowClazz = false;
        // For origin 1 the adapter is never created, which is why onDestroyView checks it for
        // null.
        if (account != null && account.getOrigin() == 1) {
            lyTabs.setVisibility(View.GONE);
            cursorImage.setVisibility(View.GONE);
            imgBase.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            tvNoRight.setVisibility(View.VISIBLE);
        } else {
            // Must run before the page listener below is created, because the listener reads
            // offset once, at creation.
            initTitle();
            // Create the adapter that will return a fragment for each of the
            // three
            // primary sections of the activity.
            mSectionsPagerAdapter = new ClazzSectionsPagerAdapter(getActivity()
                    .getSupportFragmentManager());
            // Registers the pager with the side menu's ignored views so both can take touch input
            // over the same area.
            MainActivity.slideMenu.addIgnoredView(mViewPager);
            // Set up the ViewPager with the sections adapter.
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // A limit of 3 covers both neighbours of any of the three pages, so all tab fragments
            // stay alive while paging.
            mViewPager.setOffscreenPageLimit(3);
            // Page changes then come from the tab title clicks in onClick, which call
            // setCurrentItem.
            mViewPager.setScrollable(false);
            // move the tab cursor along with the selected page
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Width of one cursor step, fixed when the listener is built. For a 1080 px screen
                // with three tabs, offset is 180 and bmpW is 0, so one is 360.
                int one = offset * 2 + bmpW;

                @Override
                public void onPageSelected(int position) {
                    // Slides from the old tab to the new one. With one at 360, moving from page 0
                    // to page 2 animates x from 0 to 720.
                    TranslateAnimation animation = new TranslateAnimation(one * currIndex, one * position, 0,
                            0);
                    currIndex = position;
                    // Without fill-after the cursor would jump back to its start when the
                    // animation ends.
                    animation.setFillAfter(true);
                    animation.setDuration(200);
                    cursorImage.startAnimation(animation);
                    selectTitleChange(position);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // The listener is not called for the initial page, so the first title is highlighted
            // by hand.
            selectTitleChange(0);
        }
        tvTitle.setText(R.string.tab_txt_contacts);
        return mView;
    }


    /**
     * Posts the queued invites as one batchInviteMsg command. The response listener clears the
     * queue, and only a result of 1 marks the sent contacts as invited.
     */
    public void sendInvite() {
        HashMap<String, String> params = new HashMap<String, String>();

        BaseApplication app = BaseApplication.getInstance();
        // Without a default account no request is built, and the queue keeps its entries.
        if (app == null || app.getDefaultAccount() == null) {
            LogUtils.d("sendInvite, app is null or defaultaccount is null, can not send request");
            return;
        }
        // The queue's toString output is the memberlist value the server receives.
        String inviteJson = inviteInfos.toString();
        LogUtils.i("inviteInfos size : " + inviteInfos.getMemberlist().size());
        LogUtils.i("inviteJson : " + inviteJson);
        params.put("commandtype", "batchInviteMsg");
        params.put("memberlist", inviteJson);
        // A copy: the queue is emptied on the response, before these entries are marked invited.
        final List<InviteInfo> list = new ArrayList<InviteInfo>(inviteInfos.getMemberlist());
        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL,
                Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject rsp) {
                ProgressDialogUtils.dismissProgressBar();
                LogUtils.d("got sendInvite rsp------------------>result=" + rsp.optInt("result"));
                // Cleared on any server reply, success or not, so the next batch starts from an
                // empty queue.
                inviteInfos.getMemberlist().clear();
                if (rsp.optInt("result") == 1) {
                    LogUtils.d("sendInvite suceed");
                    // update the sts 
                    try {
                        if (list != null && list.size() > 0) {
                            // The whole loop sits inside the try, so an exception on one entry
                            // skips the remaining updates, but the success toast is still shown.
                            for (InviteInfo info : list) {
                                LogUtils.d("id=" + info.getUserid() + " type=" + info.getUsertype());
                                // The id is parsed back to a long; it was built as text from
                                // ClazzWorkContact.id in onPostExecute. The final 1 is the invite
                                // status written for each contact.
                                mDataSource.updateIMContactInviteSts(account.getLoginname(), Long.parseLong(info.getUserid()), info.getUsertype(), 1);
                            }
                        } else {
                            LogUtils.e("sendInvite list is nul!!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(getActivity(), R.string.invite_sucess, Toast.LENGTH_SHORT).show();
                } else {
                    // Any result other than 1 is handed to StatusUtils together with the activity.
                    StatusUtils.handleStatus(rsp, getActivity());
                    LogUtils.e("sendInvite failed1, desc=" + rsp.optString("desc"));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures dismiss the dialog but leave the queue untouched, because
                // clearing happens only in onResponse.
                ProgressDialogUtils.dismissProgressBar();
                LogUtils.d("sendInvite failed");
                Toast.makeText(getActivity(), "\u7f51\u7edc\u5f02\u5e38", Toast.LENGTH_SHORT).show();
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Logs id, name and invite flag for each contact, for debugging only.
     */
    void printlist(List<ClazzWorkContact> list) {
        if (list == null) {
            LogUtils.e("-->printlist, result is null!!");
        } else {
            for (int i = 0; i < list.size(); i++) {
                ClazzWorkContact ct = list.get(i);
                LogUtils.i("i=" + i + " id=" + ct.id + " name=" + ct.name + " invite=" + ct.invite + "\n");
            }
        }
    }

    /**
     * Keeps one contact per remoteId, preferring one with a short number. The first entry seen is
     * kept unless it has no short_dn and a later one does. For example, A(5, "") then B(5, "661")
     * keeps B, and a later C(5, "662") leaves B in place. Output order follows HashMap key order,
     * not input order, and null input gives an empty list.
     */
    private List<ClazzWorkContact> uniqContact(List<ClazzWorkContact> result) {
        List<ClazzWorkContact> uniqResult;
        if (result != null) {
            uniqResult = new ArrayList<ClazzWorkContact>();
            HashMap<Long, ClazzWorkContact> map = new HashMap<Long, ClazzWorkContact>();
            for (ClazzWorkContact contact : result) {
                if (map.containsKey(contact.remoteId)) {
                    // duplicate: prefer the entry that has a short number
                    ClazzWorkContact con = map.get(contact.remoteId);
                    if (StringUtil.isNullOrEmpty(con.short_dn)) {
                        if (!StringUtil.isNullOrEmpty(contact.short_dn)) {
                            map.remove(contact.remoteId);
                            map.put(contact.remoteId, contact);
                        }
                    }
                } else {
                    map.put(contact.remoteId, contact);
                }
            }
            for (Long key : map.keySet()) {
                ClazzWorkContact cwt = map.get(key);
                // Every kept contact leaves with its selected flag cleared.
                cwt.setSelected(false);
                uniqResult.add(cwt);
            }
        } else {
            uniqResult = new ArrayList<ClazzWorkContact>();
        }
        return uniqResult;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avater:
                if (!MainActivity.slideMenu.isMenuShowing()) {
                    // invoke left menu
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.slideMenu.showMenu(true);
                        }
                    });
                }
                break;
            // Tab clicks are the way pages change here, since scrolling is turned off on the
            // pager.
            case R.id.textView1:
                mViewPager.setCurrentItem(0);
                L.i(this, ">>>>>>>>>>>>>>>>>>. on click \u7b2c\u4e00\u9875");
                break;
            case R.id.textView2:
                mViewPager.setCurrentItem(1);
                L.i(this, ">>>>>>>>>>>>>>>>>>. on click \u7b2c\u4e8c\u9875");
                break;
            case R.id.textView3:
                mViewPager.setCurrentItem(2);
                L.i(this, ">>>>>>>>>>>>>>>>>>. on click \u7b2c\u4e09\u9875");
                break;
            // Tapping the overlay only hides it for this view.
            case R.id.tips_contacts_page:
                tipsPage.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the title of the selected tab.
     *
     * @param position
     */
    private void selectTitleChange(int position) {
        // Resets all three titles first so only the selected one stays highlighted; a position
        // outside 0 to 2 leaves all of them black.
        title1.setTextColor(Color.BLACK);
        title2.setTextColor(Color.BLACK);
        title3.setTextColor(Color.BLACK);
        switch (position) {
            case 0:
                title1.setTextColor(-12551220);
                break;
            case 1:
                title2.setTextColor(-12551220);
                break;
            case 2:
                title3.setTextColor(-12551220);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the tab titles and the cursor position.
     */
    private void initTitle() {
        // Requires mView and cursorImage to be set already; onCreateView calls this only after
        // both are found.
        title1 = (TextView) mView.findViewById(R.id.textView1);
        title2 = (TextView) mView.findViewById(R.id.textView2);
        title3 = (TextView) mView.findViewById(R.id.textView3);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // With three tabs on a 1080 px screen, offset is 180 and the cursor is at least 360 wide.
        // With two tabs, offset is 270 and the cursor is at least 540 wide.
        if (ishowClazz) {
            title3.setVisibility(View.VISIBLE);
            offset = (screenW / 3) / 2;
            cursorImage.setMinimumWidth(screenW / 3);
        } else {
            title3.setVisibility(View.GONE);
            offset = (screenW / 2) / 2;
            cursorImage.setMinimumWidth(screenW / 2);
        }
        // The matrix shifts the cursor image right by offset within its view.
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursorImage.setImageMatrix(matrix);
        title1.setOnClickListener(this);
        title2.setOnClickListener(this);
        title3.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        account = getCurAccount();
        // Unlike onCreateView, this checks for a null account before showing the avatar.
        if (account != null) {
            imageLoader.displayImage(account.getAvatar(), mAvatar);
        }
    }

    /**
     * The tab fragments live in the activity's fragment manager, not in this fragment. When this
     * fragment is replaced they are removed with it; else the next contacts fragment finds them by
     * their pager tags still attached to this view's pager and shows no page.
     */
    @Override
    public void onDestroyView() {
        // isRemoving limits the cleanup to a real replacement of this fragment; the null check
        // skips accounts whose pager was never built.
        if (mSectionsPagerAdapter != null && isRemoving()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                // The tag follows FragmentPagerAdapter's naming scheme for its pages: the pager
                // view id, then the position.
                Fragment f = fm.findFragmentByTag("android:switcher:" + R.id.clazz_pager + ":" + i);
                if (f != null) {
                    ft.remove(f);
                }
            }
            // Allows the commit even if the activity state has already been saved, which can
            // happen while views are being torn down.
            ft.commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    /**
     * Pager adapter for the contact tabs.
     */
    private class ClazzSectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Given the activity's fragment manager, so the page fragments are owned there and not by
         * this fragment.
         */
        public ClazzSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // A page counts as shown when its view is the fragment's own view.
            return ((Fragment) obj).getView() == view;
        }

        @Override
        public Fragment getItem(int position) {
            L.i(this, " position = " + position);
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ContactsAllFragment.newInstance();
                    break;
                case 1:
                    fragment = ContactsRecordsFragment.newInstance();
                    break;
                case 2:
                    fragment = ContactsClazzFragment.newInstance();
                    break;
                default:
                    fragment = ContactsAllFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Always three pages, even when the third title is hidden for two-tab accounts.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return title1.getText().toString();
                case 1:
                    return title2.getText().toString();
                case 2:
                    return title3.getText().toString();
            }
            return null;
        }
    }

    /**
     * Loads invitable contacts and, when there are any, queues them and calls sendInvite on the
     * main thread. The String parameters are unused, since execute is called with none.
     */
    private class LoadContacts extends AsyncTask<String, Void, List<ClazzWorkContact>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtils
                    .showProgressDialog(R.string.invite_progress, getActivity(), false);
        }

        @Override
        protected List<ClazzWorkContact> doInBackground(String... params) {
            LogUtils.i("parent normal load...");
            return mDataSource.getIMContactsInvite(CopyOfContactsFragment.this.account
                    .getLoginname());

        }

        @Override
        protected void onPostExecute(List<ClazzWorkContact> result) {
            // Dismissed before the request is sent; the request's listeners dismiss it again when
            // it finishes.
            ProgressDialogUtils.dismissProgressBar();

            // With nothing to invite, a toast is shown and no request is made.
            if (result == null || result.size() == 0) {
                Toast.makeText(getActivity(), "\u65e0\u53ef\u9080\u8bf7\u5bf9\u8c61", Toast.LENGTH_SHORT).show();
            } else {
                List<ClazzWorkContact> uniqResult = uniqContact(result);
                printlist(uniqResult);

                // The InviteInfo takes the contact's id and type, while duplicates were removed by
                // remoteId.
                for (int i = 0; i < uniqResult.size(); i++) {
                    ClazzWorkContact cwt = uniqResult.get(i);
                    LogUtils.i("-->i = 0=" + i + " userId=" + cwt.id + " userType=" + cwt.type + " name=" + cwt.name);
                    InviteInfo info = new InviteInfo();
                    info.setUserid(cwt.id + "");
                    info.setUsertype(cwt.type);
                    inviteInfos.getMemberlist().add(info);
                }
                sendInvite();
            }
        }

    }

}
