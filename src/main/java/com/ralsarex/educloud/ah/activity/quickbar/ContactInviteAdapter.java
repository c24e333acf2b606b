/*
 * Feeds an expandable contact list with group headers from workPinner and contact rows. Group 0
 * lists its own contacts directly, while other groups read alphabetical sections from a
 * letter-to-contacts map, found through sorted section start positions. Section lookup by binary
 * search drives three things: the letter header inside rows, the pinned header of
 * CopyOfPinnedHeaderListView, and the QuickAlphabeticBar highlight, which onScroll updates from
 * the first visible row. Tapping a row opens ChatActivity for that contact. In invite mode, rows
 * whose invite value is 2 show a checkbox that adds or removes an InviteInfo in selectItems and
 * reports the new count to an optional Handler. Private helpers also save a call record through a
 * ContentResolver on an AsyncTask and post an invite request through Volley.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.educloud.ah.widget.MyCommonDialog;
import com.ralsarex.lib.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the list's scroll listener, so it must be registered with setOnScrollListener for
 * the alphabet bar and pinned header to follow scrolling.
 */
public class ContactInviteAdapter extends BaseExpandableListAdapter
        implements SectionIndexer, CopyOfPinnedHeaderListView.PinnedHeaderAdapter,
        AbsListView.OnScrollListener {
    /**
     * Section letter to the contacts in that section; every group other than 0 reads its children
     * from here.
     */
    private Map<String, List<ClazzWorkContact>> mMap = new HashMap<String, List<ClazzWorkContact>>();
    /**
     * Section titles in display order; index i here matches index i in mPositions.
     */
    private List<String> mSections = new ArrayList<String>();
    /**
     * Start index of each section among the child positions; must be ascending because
     * getSectionForPosition binary-searches it. Example: sections A, B, C with 3, 4 and 2 contacts
     * give 0, 3, 7.
     */
    private List<Integer> mPositions = new ArrayList<Integer>();
    private QuickAlphabeticBar mQuickAlphabeticBar;
    public List<ClazzWorkContact> mContacts;
    /**
     * Last child index and section handled by onScroll, -1 when none, so the bar is only moved
     * when the section changes.
     */
    private int curFirstVisibleItem = -1;
    private int curSection = -1;
    private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();
    /**
     * Tracks whether group 0 is open, since its child rows shift the flat list positions that
     * onScroll converts.
     */
    private boolean firstGroupExpanded = false;
    private List<ClazzWorkContact> inviteList = new ArrayList<ClazzWorkContact>();
    /**
     * Optional receiver of messages with what=1 and the checked count in arg1.
     */
    private Handler updateHandle = null;
    /**
     * Number of selected invitees, refreshed after each checkbox click.
     */
    private int ckTotal = 0;

    /**
     * When false, rows hide both the checkbox and the invited label.
     */
    private boolean isInvite = true;
    private Context context;
    /**
     * InviteInfo entries for contacts checked for invitation; it may be replaced or set to null
     * from outside, which the selection helpers tolerate.
     */
    private List<InviteInfo> selectItems = new ArrayList<InviteInfo>();
    private LayoutInflater inflater;
    private static boolean IS_INVITEING = false;
    private MyCommonDialog dialog;
    /**
     * Most recent call-record save task, kept so an unfinished one can be cancelled.
     */
    SaveDailTask saveDailTask;

    /**
     * Copies the given collections into the adapter's own ones, so later changes to the caller's
     * lists or map are not seen; invite mode is on.
     */
    public ContactInviteAdapter(Context context, List<ContactsWorkPinner> workPinner,
            Map<String, List<ClazzWorkContact>> map, List<String> sections,
            List<Integer> positions, QuickAlphabeticBar bar) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.workPinner.addAll(workPinner);
        this.mMap.putAll(map);
        this.mSections.addAll(sections);
        this.mPositions.addAll(positions);
        this.mQuickAlphabeticBar = bar;
        this.isInvite = true;
    }

    /**
     * Same copying as the other constructor, with invite mode chosen by the caller.
     */
    public ContactInviteAdapter(Context context, List<ContactsWorkPinner> workPinner,
            Map<String, List<ClazzWorkContact>> map, List<String> sections,
            List<Integer> positions, QuickAlphabeticBar bar, boolean isInvite) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.workPinner.addAll(workPinner);
        this.mMap.putAll(map);
        this.mSections.addAll(sections);
        this.mPositions.addAll(positions);
        this.mQuickAlphabeticBar = bar;
        this.isInvite = isInvite;
    }

    @Override
    public int getGroupCount() {
        return workPinner.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 1's count here also bounds getSectionForPosition, so workPinner must hold at least
        // two groups for section lookups to work.
        return workPinner.get(groupPosition).getContactList().size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return workPinner.get(groupPosition).getGroupName();
    }

    /**
     * Group 0 indexes its own contact list directly. Other groups find the section of the child
     * index, then the offset inside it: with starts 0, 3, 7, child 5 is in section 1 at offset 5 -
     * 3 = 2.
     */
    @Override
    public ClazzWorkContact getChild(int groupPosition, int childPosition) {
        int section = getSectionForPosition(childPosition);
        if (groupPosition == 0) {
            return workPinner.get(groupPosition).getContactList().get(childPosition);
        } else {
            return mMap.get(mSections.get(section)).get(
                    childPosition - getPositionForSection(section));
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, so they change when data changes and are reported as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Inflates the header layout once and caches its three views as tags keyed by their own ids.
     * It shows the group name and the child count in the form (共:N人); the image view is looked up
     * but not altered here.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView name;
        ImageView image;
        TextView num;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_head, null);

            name = (TextView) convertView.findViewById(R.id.contact_name);
            image = (ImageView) convertView.findViewById(R.id.selector_image);
            num = (TextView) convertView.findViewById(R.id.contact_num);

            convertView.setTag(R.id.contact_name, name);
            convertView.setTag(R.id.selector_image, image);
            convertView.setTag(R.id.contact_num, num);
        } else {
            name = (TextView) convertView.getTag(R.id.contact_name);
            image = (ImageView) convertView.getTag(R.id.selector_image);
            num = (TextView) convertView.getTag(R.id.contact_num);
        }
        name.setText(this.getGroup(groupPosition));
        num.setText("(共:" + getChildrenCount(groupPosition) + "人)");
        convertView.setClickable(true);
        return convertView;
    }

    /**
     * Binds one contact row with a letter header when the child opens a section, which never
     * happens in group 0. It also sets the name and avatar, a click that opens the chat, and an
     * invite control chosen by isInvite and the contact's invite value.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        int section = getSectionForPosition(childPosition);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_ex_child_layout, null);
            holder = new ViewHolder();
            holder.group = (TextView) convertView.findViewById(R.id.group_title);
            holder.group_layout = (FrameLayout) convertView.findViewById(R.id.group_layout);
            holder.name = (TextView) convertView.findViewById(R.id.column_title);
            holder.avatar_iv = (CircularImage) convertView.findViewById(R.id.avatar_iv);
            holder.invite_tv = (TextView) convertView.findViewById(R.id.invite_tv);
            holder.invite_ck = (CheckBox) convertView.findViewById(R.id.invite_ck);
            convertView.setTag(R.layout.contact_ex_child_layout, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.layout.contact_ex_child_layout);
        }
        if (groupPosition == 0) {
            holder.group_layout.setVisibility(View.GONE);
        } else {
            // The letter header shows only on the first row of a section, e.g. child 3 when the
            // starts are 0, 3, 7.
            if (getPositionForSection(section) == childPosition) {
                holder.group_layout.setVisibility(View.VISIBLE);
                holder.group.setText(mSections.get(section));
            } else {
                holder.group_layout.setVisibility(View.GONE);
            }
        }
        // Any exception while binding, such as a failed child lookup, is caught and ignored, and
        // the row is returned as bound so far.
        try {
            //底部为名字
            final ClazzWorkContact item = getChild(groupPosition, childPosition);
            holder.name.setText(item.name);
            LogUtils.e("----->IS_TEACHER=" + NetVclass.IS_TEACHER + " invite=" + item.invite
                    + " userId=" + item.id);
            //底部头像
            ImageUtils.displayAvatar(item.avatar_url, holder.avatar_iv);

            //设置标志，用于监听点单个item进入聊天
            convertView.setTag(item);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a one-to-one chat: the Bundle goes in the "data" extra with chatid,
                    // chattype 0, type 1 and the display name.
                    Intent intent = new Intent();
                    intent.setClass(context, ChatActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("chatid", item.id + "");
                    bundle.putInt("chattype", 0);
                    bundle.putInt("type", 1);
                    bundle.putString("name", item.name);
                    intent.putExtra("data", bundle);
                    LogUtils.d("contact starting chat----> buddyId=" + item.id + " chattype=0"
                            + " name=" + item.name);
                    context.startActivity(intent);
                }
            });

            if (isInvite) {
                // invite 2 shows a selectable checkbox, 1 shows the invited label, and any other
                // value hides both.
                if (item.invite == 2) {
                    //发送按钮消失，加入CheckBox
                    holder.invite_ck.setVisibility(View.VISIBLE);
                    holder.invite_tv.setVisibility(View.GONE);
                    holder.invite_ck.setVisibility(View.VISIBLE);
                    // Checked state comes from selectItems rather than the recycled CheckBox, so
                    // reused rows show the state of their current contact.
                    holder.invite_ck.setChecked(isSelected(item.id + ""));
                    holder.invite_ck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            LogUtils.e("-->invite click selectItems="
                                    + String.valueOf(selectItems));
                            // Toggles the contact's membership in selectItems, matched by id
                            // string.
                            if (isSelected(item.id + "")) {
                                delSelect(item.id + "");
                            } else {
                                addSelect(item.id + "", item.type);
                            }
                            // selectItems may have been set to null through setSelectItems; it is
                            // recreated here so later clicks have a list.
                            if (selectItems != null) {
                                ckTotal = selectItems.size();
                            } else {
                                ckTotal = 0;
                                selectItems = new ArrayList<InviteInfo>();
                                LogUtils.e("onClick, renew selectItems!!");
                            }
                            // Redraws all rows before reporting the new count to the handler, if
                            // one is set.
                            ContactInviteAdapter.this.notifyDataSetChanged();
                            if (updateHandle != null) {
                                Message msg = updateHandle.obtainMessage();
                                msg.what = 1;
                                msg.arg1 = ckTotal;
                                updateHandle.sendMessage(msg);
                            }
                        }
                    });
                } else if (item.invite == 1) {
                    holder.invite_ck.setVisibility(View.GONE);
                    holder.invite_tv.setVisibility(View.VISIBLE);
                    LogUtils.e("----->has invite!!  invite=" + item.invite + " userId=" + item.id);
                } else {
                    LogUtils.e("----->no need to dsp invite!!  invite=" + item.invite + " userId="
                            + item.id);
                    holder.invite_ck.setVisibility(View.GONE);
                    holder.invite_tv.setVisibility(View.GONE);
                }
            } else {
                holder.invite_ck.setVisibility(View.GONE);
                holder.invite_tv.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }

        return convertView;
    }

    /**
     * Linear search of selectItems for a matching user id. Returns false for a null or empty id,
     * or a null or empty list.
     */
    private boolean isSelected(String userid) {
        if (StringUtil.isNullOrEmpty(userid)) {
            LogUtils.i("isSelected, userid is null or empty!!" + userid);
            return false;
        }
        if (selectItems == null || selectItems.size() <= 0) {
            LogUtils.i("isSelected, no selected item or selectItems is null!!! selectItems="
                    + selectItems);
            return false;
        }

        int i;
        for (i = 0; i < selectItems.size(); i++) {
            InviteInfo item = selectItems.get(i);
            if (userid.equals(item.getUserid())) {
                LogUtils.i("isSelected, find status, userid=" + userid);
                break;
            }
        }

        // The loop finishing without a break means no entry matched.
        if (i >= selectItems.size()) {
            LogUtils.i("isSelected, do not find!!! userid" + userid);
            return false;
        }
        return true;
    }

    /**
     * Removes the first entry with the given user id. Returns false when the id is empty, the list
     * is null or empty, or no entry matches.
     */
    private boolean delSelect(String userid) {
        if (StringUtil.isNullOrEmpty(userid)) {
            LogUtils.i("delSelect, can not del, userid is null or empty!!" + userid);
            return false;
        }
        if (selectItems == null || selectItems.size() <= 0) {
            LogUtils.i("delSelect, can not del, no selected item or selectItems is null!!! selectItems="
                    + selectItems);
            return false;
        }

        int i;
        for (i = 0; i < selectItems.size(); i++) {
            InviteInfo item = selectItems.get(i);
            if (userid.equals(item.getUserid())) {
                LogUtils.i("delSelect, find status, userid=" + userid);
                break;
            }
        }

        if (i >= selectItems.size()) {
            LogUtils.i("delSelect, do not find!!! userid" + userid);
            return false;
        }
        try {
            selectItems.remove(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Appends a new entry without looking for an existing one; the checkbox handler only calls it
     * after isSelected returned false, which keeps ids unique on that path. A null list is
     * recreated first.
     */
    private boolean addSelect(String userid, int type) {
        if (StringUtil.isNullOrEmpty(userid)) {
            LogUtils.i("addSelect, can not add, userid is null or empty!!" + userid);
            return false;
        }
        if (selectItems == null) {
            selectItems = new ArrayList<InviteInfo>();
            LogUtils.e("addSelect, renew selectItems!!");
        }

        InviteInfo item = new InviteInfo();
        item.setUserid(userid);
        item.setUsertype(type);
        selectItems.add(item);
        return true;
    }

    /**
     * Children are not selectable through the list; each row handles its own click through the
     * listener set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Only group 0 matters, because onScroll needs to know whether its children sit above
        // group 1.
        if (groupPosition == 0) {
            firstGroupExpanded = false;
        }
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition == 0) {
            firstGroupExpanded = true;
        }
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Updates the pinned header first. It then converts the flat first visible position to a child
     * index in group 1 by skipping group 0's header, group 0's children when expanded, and group
     * 1's header. Example: group 0 open with 3 children and first visible 7 gives 7 - 3 - 2 = 2.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        if (view instanceof CopyOfPinnedHeaderListView) {
            ((CopyOfPinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }

        int realPos;
        if (firstGroupExpanded) {
            realPos = firstVisibleItem - getChildrenCount(0) - 2;
        } else {
            realPos = firstVisibleItem - 2;
        }
        // Above group 1 the bar is set to -1, and the row and section are forgotten so that
        // coming back down sets the bar again.
        if (realPos < 0) {
            mQuickAlphabeticBar.setPosition(-1);
            curFirstVisibleItem = curSection = -1;
        } else {
            try {
                // Only a new first row leads to a section lookup, and only a new section moves the
                // bar, so repeated scroll calls on the same row do nothing.
                if (curFirstVisibleItem != realPos) {
                    curFirstVisibleItem = realPos;
                    int section = getSectionForPosition(realPos);
                    if (curSection != section) {
                        curSection = section;
                        String letter = (String) (getSections()[curSection]);
                        mQuickAlphabeticBar.setPositionByLetter(letter);
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns 0 for positions outside group 1's children, 2 for the last child of a section that
     * has a following section, and 1 otherwise. Example with starts 0, 3, 7: position 2 gives 2
     * and position 4 gives 1. The last section always gives 1, since the next start is -1.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        if (position < 0 || position >= getChildrenCount(1)) {
            return 0;
        }

        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    /**
     * Shows the title of the section that contains the position in the header's group_title view.
     */
    @Override
    public void configurePinnedHeader(View header, int position) {
        int section = getSectionForPosition(position);
        String title = (String) getSections()[section];
        ((TextView) header.findViewById(R.id.group_title)).setText(title);
    }

    /**
     * Returns a new array on each call, so callers cannot alter mSections through it.
     */
    public Object[] getSections() {
        return mSections.toArray();
    }

    /**
     * Returns -1 for an out-of-range section, which getPinnedHeaderState relies on to detect the
     * last section.
     */
    public int getPositionForSection(int section) {
        if (section < 0 || section >= mPositions.size()) {
            return -1;
        }
        return mPositions.get(section);
    }

    /**
     * Out-of-range positions give -1. Otherwise binarySearch finds an exact start or returns
     * -(insertion point) - 1, and -index - 2 turns that into the section just before the insertion
     * point. Example with starts 0, 3, 7: position 3 gives 1, position 5 returns -3 and so 1, and
     * position 8 returns -4 and so 2.
     */
    public int getSectionForPosition(int position) {
        if ((position < 0) || position >= getChildrenCount(1)) {
            return -1;
        }
        int index = Arrays.binarySearch(mPositions.toArray(), position);
        return index >= 0 ? index : -index - 2;
    }

    /**
     * Row views are cached in the row's tag under the layout id, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        TextView group;
        FrameLayout group_layout;
        TextView name;
        CircularImage avatar_iv;
        TextView invite_tv;
        CheckBox invite_ck;
    }

    /**
     * Saves one call record off the main thread; the result is always true because saveDailRecord
     * swallows its own failures.
     */
    class SaveDailTask extends AsyncTask<Void, Void, Boolean> {

        long userid;
        String reciver;
        String reciver_avatal;
        String short_dn;

        public SaveDailTask(long userid, String reciver, String reciver_avatal, String short_dn) {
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

    private void syncSaveDailRecords(long userid, String reciver, String reciver_avatal,
            String short_dn) {
        // An unfinished earlier save is cancelled before a new one starts, so only the newest task
        // is tracked.
        if (saveDailTask != null && saveDailTask.getStatus() != AsyncTask.Status.FINISHED)
            saveDailTask.cancel(true);
        saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal, short_dn);
        saveDailTask.execute();
    }

    /**
     * Inserts a row into Ws.RecordsTable through the content resolver, holding the default
     * account's login name and the current time in milliseconds. Any exception is ignored.
     */
    private void saveDailRecord(long userid, String reciver, String reciver_avatal, String short_dn) {
        try {
            String accountName = BaseApplication.getInstance().getDefaultAccount().getLoginname();

            ContentValues contentValues = new ContentValues();
            contentValues.put("account_name", accountName);
            contentValues.put("records_id", userid);
            contentValues.put("reciver", reciver);
            contentValues.put("records_time", System.currentTimeMillis());
            contentValues.put("reciver_avatal", reciver_avatal);
            contentValues.put("short_dn", short_dn);
            context.getContentResolver()
                    .insert(Ws.RecordsTable.CONTENT_URI, contentValues);
        } catch (Exception e) {
        }
    }

    /**
     * Posts an inviteMsg command with the user id and type to Consts.SERVER_URL through the app's
     * request queue under the tag ContactsAdapter. Both the response and the error callbacks are
     * empty, so the caller learns nothing of the outcome.
     */
    private void addInvite(final String userid, final int usertype) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "inviteMsg");
        params.put("userid", userid);
        params.put("usertype", String.valueOf(usertype));

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL, Request.Method.POST,
                params, true, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                    }
                });

        BaseApplication.getInstance().addToRequestQueue(mRequest, "ContactsAdapter");
    }

    public Handler getUpdateHandle() {
        return updateHandle;
    }

    /**
     * The handler is optional; when it is null, the checkbox click skips the count message.
     */
    public void setUpdateHandle(Handler updateHandle) {
        this.updateHandle = updateHandle;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect checkbox state on
     * the next redraw.
     */
    public List<InviteInfo> getSelectItems() {
        return selectItems;
    }

    /**
     * Replaces the list without copying. Null is accepted and is recreated on the next add or
     * checkbox click.
     */
    public void setSelectItems(List<InviteInfo> selectItems) {
        this.selectItems = selectItems;
    }
}
