/*
 * Backs an expandable contact list in which the first group shows its contacts directly and later
 * groups are read section by section from a map, with a pinned section header and an alphabet bar
 * kept in step while scrolling. Section starts in mPositions are shared by getChild, the
 * pinned-header methods and onScroll through getSectionForPosition, which only accepts positions
 * below group 1's child count. Checkbox taps add or remove InviteInfo entries in selectItems and
 * report the new count to an optional Handler. Tapping a row opens a chat with that contact, and a
 * background task can store a record row through a content provider.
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
import com.ralsarex.educloud.ah.data.AccountData;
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
 * Serves as adapter, section indexer, pinned-header source and scroll listener at once, so the
 * scroll callbacks read the same section tables the rows are built from.
 */
public class ContactCreateGpAdapter extends BaseExpandableListAdapter
		implements SectionIndexer, CopyOfPinnedHeaderListView.PinnedHeaderAdapter,
		AbsListView.OnScrollListener {
	/**
	 * Contacts keyed by section string; getChild reads rows of groups after the first from here,
	 * so each key in mSections must be present and its list must hold the rows from that section's
	 * start up to the next.
	 */
	private Map<String, List<ClazzWorkContact>> mMap = new HashMap<String, List<ClazzWorkContact>>();
	public List<ClazzWorkContact> mContacts;

	/**
	 * Section titles in list order, parallel to mPositions: index i of one matches index i of the
	 * other.
	 */
	private List<String> mSections = new ArrayList<String>();
	// 存储每个section中首个字母在list里的位置
	private List<Integer> mPositions = new ArrayList<Integer>();

	private QuickAlphabeticBar mQuickAlphabeticBar;
	private LayoutInflater mInflater;

	// 上一个firstItem
	private int curFirstVisibleItem = -1;
	// 上一个firstItem的section值
	private int curSection = -1;

	/**
	 * One entry per group; its name and contact list size give the group header text and the child
	 * count.
	 */
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();

	private Context context;
	/**
	 * Set only by expanding or collapsing group 0; onScroll uses it to know how many rows sit
	 * above the letter list.
	 */
	private boolean firstGroupExpanded = false;

	private List<ClazzWorkContact> inviteList = new ArrayList<ClazzWorkContact>();

	/**
	 * Optional receiver for selection changes; when set it gets a message with what=1 and arg1
	 * equal to the current number of selected contacts.
	 */
	private Handler updateHandle = null;
	private static boolean IS_INVITEING = false;
	private AccountData account;
	private MyCommonDialog dialog;
	/**
	 * Selection count last computed in the checkbox listener and sent as arg1.
	 */
	private int ckTotal = 0;

	/**
	 * Selected contacts in tap order; setSelectItems may replace it or set it to null, and
	 * addSelect and the checkbox listener then create a new list.
	 */
	private List<InviteInfo> selectItems = new ArrayList<InviteInfo>();

	/**
	 * Copies the given entries into the adapter's own collections, so later adds or removes on the
	 * caller's lists or map are not seen here; positions must be ascending for the binary search
	 * in getSectionForPosition.
	 */
	public ContactCreateGpAdapter(Context context,
			List<ContactsWorkPinner> workPinner,
			Map<String, List<ClazzWorkContact>> map, List<String> sections,
			List<Integer> positions, QuickAlphabeticBar quickAlphabeticBar) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.workPinner.addAll(workPinner);
		this.mMap.putAll(map);
		this.mSections.addAll(sections);
		this.mPositions.addAll(positions);

		this.mQuickAlphabeticBar = quickAlphabeticBar;
	}

	@Override
	public int getGroupCount() {
		return workPinner.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Group 1's count here also bounds every position that getSectionForPosition accepts.
		return workPinner.get(groupPosition).getContactList().size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return workPinner.get(groupPosition).getGroupName();
	}

	@Override
	public ClazzWorkContact getChild(int groupPosition, int childPosition) {
		// Group 0 reads its list directly; other groups map the position to a section and take the
		// offset from that section's start. With starts [0, 3, 7], child 5 falls in section 1 and
		// becomes item 2 of that section's list.
		int section = getSectionForPosition(childPosition);
		return groupPosition == 0 ? workPinner.get(groupPosition)
				.getContactList().get(childPosition)
				: mMap.get(mSections.get(section)).get((childPosition - getPositionForSection(section)));
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds reports false, so ids change whenever rows
		// shift.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView name;
		ImageView image;
		TextView num;
		// New views keep their child views as tags keyed by view id, so recycled views skip
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contacts_head, null);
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
		name.setText(getGroup(groupPosition));
		// Shows the child count, for example (共:12人) for a group of 12.
		num.setText("(共:" + getChildrenCount(groupPosition) + "人)");
		convertView.setClickable(true);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The section comes from the child position alone, using group 1's section table, even for
		// group 0 rows.
		final int section = getSectionForPosition(childPosition);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_ex_child_layout,
					null);
			holder = new ViewHolder();
			holder.group = (TextView) convertView.findViewById(R.id.group_title);
			holder.group_layout = (FrameLayout) convertView
					.findViewById(R.id.group_layout);
			holder.name = (TextView) convertView
					.findViewById(R.id.column_title);
			holder.avatar_iv = (CircularImage) convertView
					.findViewById(R.id.avatar_iv);
			holder.invite_tv = (TextView) convertView.findViewById(R.id.invite_tv);
			holder.invite_ck = (CheckBox) convertView
					.findViewById(R.id.invite_ck);
			convertView.setTag(R.layout.contact_ex_child_layout, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.layout.contact_ex_child_layout);
		}
		// Letter headers appear only outside group 0, on the first row of each section; every
		// other row hides the header because a recycled view may still show it.
		if (groupPosition == 0) {
			holder.group_layout.setVisibility(View.GONE);
		} else {
			if (getPositionForSection(section) == childPosition) {
				holder.group_layout.setVisibility(View.VISIBLE);
				holder.group.setText(mSections.get(section));
			} else {
				holder.group_layout.setVisibility(View.GONE);
			}
		}

		// Any exception while binding the row is caught, and the view is returned as bound so far.
		try {
			final ClazzWorkContact item = getChild(groupPosition,
					childPosition);

			holder.name.setText(item.name);
			LogUtils.e("----->IS_TEACHER=" + NetVclass.IS_TEACHER
					+ " invite=" + item.invite + " userId=" + item.id);
			ImageUtils.displayAvatar(item.avatar_url,
					holder.avatar_iv);

			// The row carries its contact as a tag, and its own click listener opens the chat, so
			// isChildSelectable can return false.
			convertView.setTag(item);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, ChatActivity.class);
					Bundle bundle = new Bundle();
					// The chat receives the contact id as a string with chattype 0 and type 1,
					// packed in a bundle under the key data.
					bundle.putString("chatid"
							, "" + item.id);
					bundle.putInt("chattype", 0);
					bundle.putInt("type", 1);
					bundle.putString("name", item.name);
					intent.putExtra("data", bundle);
					LogUtils.d("contact starting chat----> buddyId="+ item.id + " chattype=0 name=" + item.name);
					context.startActivity(intent);

				}
			});
			holder.invite_ck.setVisibility(View.VISIBLE);
			holder.invite_tv.setVisibility(View.GONE);
			holder.invite_ck.setVisibility(View.VISIBLE);
			// Checked state is recomputed from selectItems on each bind, so a recycled checkbox
			// does not keep another contact's state.
			holder.invite_ck
			.setChecked(isSelected("" + item.id));
			holder.invite_ck.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							LogUtils.e("-->invite click selectItems="+String.valueOf(selectItems));
							// Toggle: remove when already selected, otherwise append; this check
							// keeps addSelect, which does not look for duplicates, from adding the
							// same id twice.
							if (isSelected("" + item.id)) {
								delSelect("" + item.id);
								
							} else {
								addSelect("" + item.id, item.type, item.name);
							}
							
							if (selectItems != null) {
								ckTotal = selectItems.size();
							} else {
								ckTotal = 0;
								selectItems = new ArrayList<InviteInfo>();
								LogUtils.e("onClick, renew selectItems!!");
							}
							
							// Redraw so every visible checkbox reflects selectItems, then report
							// the new count.
							notifyDataSetChanged();
							
							if(updateHandle != null) {
								Message msg = updateHandle.obtainMessage();
								msg.what = 1;
								msg.arg1 = ckTotal;
								updateHandle.sendMessage(msg);
							}
						}
					});
		} catch (Exception e) {
		}
		return convertView;
	}
	
	/**
	 * Linear search by user id; an empty id or an empty or null list gives false. The loop breaks
	 * on a match, so i below the size means the id was found.
	 */
	private boolean isSelected(String userid) {
		if(StringUtil.isNullOrEmpty(userid)) {
			LogUtils.i("isSelected, userid is null or empty!!" + userid);
			return false;
		} else {
			if(selectItems == null || selectItems.size() <= 0) {
				LogUtils.i("isSelected, no selected item or selectItems is null!!! selectItems=" + selectItems);
				return false;
			}
			InviteInfo item = null;
			int i = 0;
			for(i = 0; i < selectItems.size(); i++) {
				item = selectItems.get(i);
				if(userid.equals(item.getUserid())) {
					LogUtils.i("isSelected, find status, userid=" + userid);
					break;
				}
				item = null;
			}
			if(i >= selectItems.size()) {
				LogUtils.i("isSelected, do not find!!! userid" + userid);
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Same search as isSelected, then removes the first entry with that id; returns false when the
	 * id is empty, the list is empty, nothing matches or the removal throws.
	 */
	private boolean delSelect(String userid) {
		if(StringUtil.isNullOrEmpty(userid)) {
			LogUtils.i("delSelect, can not del, userid is null or empty!!" + userid);
			return false;
		} else {
			if(selectItems == null || selectItems.size() <= 0) {
				LogUtils.i("delSelect, can not del, no selected item or selectItems is null!!! selectItems=" + selectItems);
				return false;
			}
			InviteInfo item = null;
			int i = 0;
			for(i = 0; i < selectItems.size(); i++) {
				item = selectItems.get(i);
				if(userid.equals(item.getUserid())) {
					LogUtils.i("delSelect, find status, userid=" + userid);
					break;
				}
				item = null;
			}
			if(i >= selectItems.size()) {
				LogUtils.i("delSelect, do not find!!! userid" + userid);
				return false;
			} else {
				try {
					selectItems.remove(i);
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}
	}
	
	/**
	 * Appends without checking for an existing entry; an empty id is refused and a null list is
	 * recreated first.
	 */
	private boolean addSelect(String userid, int type, String name) {
		if(StringUtil.isNullOrEmpty(userid)) {
			LogUtils.i("addSelect, can not add, userid is null or empty!!" + userid);
			return false;
		} else {
			if(selectItems == null) {
				selectItems = new ArrayList<InviteInfo>();
				LogUtils.e("addSelect, renew selectItems!!");
			}
			InviteInfo item = new InviteInfo();
			item.setUserid(userid);
			item.setUsertype(type);
			item.setName(name);
			selectItems.add(item);
			return true;
		}
	}
	

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Only group 0 changes the row offset used by onScroll.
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

	private class ViewHolder {
		TextView group;
		FrameLayout group_layout;
		TextView name;
		CircularImage avatar_iv;
		CheckBox invite_ck;
		TextView invite_tv;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (view instanceof CopyOfPinnedHeaderListView) {
			((CopyOfPinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}

		// 减去前面的分组项，得到在字母列表中的位置
		int realPos = firstVisibleItem;
		// Flat positions count the group 0 header, its children when expanded, and the group 1
		// header. With group 0 expanded holding 4 children, first visible row 7 gives realPos 1,
		// the second row of the letter list; collapsed, row 2 gives realPos 0.
		if (firstGroupExpanded) {
			realPos += -getChildrenCount(0) - 2;
		} else {
			realPos += -2;
		}
		if (realPos < 0) {
			// Rows above the letter list clear the bar's position, and the row and section are
			// forgotten so that coming back down sets the bar again.
			mQuickAlphabeticBar.setPosition(-1);
			this.curFirstVisibleItem = this.curSection = -1;
		} else {
			// A realPos past group 1's rows gives section -1, and the array index error that
			// follows is caught here.
			try {
				// The bar moves only when the first visible row enters a new section, so scrolling
				// within one letter does no work.
				if (this.curFirstVisibleItem != (realPos)) {
					this.curFirstVisibleItem = (realPos);

					int section = getSectionForPosition(realPos);

					if (this.curSection != section) {
						this.curSection = section;

						String letter = (String) getSections()[curSection];

						mQuickAlphabeticBar.setPositionByLetter(letter);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		if (position < 0) {
			return 0;
		}
		if (position < getChildrenCount(1)) {
			int section = getSectionForPosition(position);
			int nextSectionPosition = getPositionForSection(section + 1);

			if (nextSectionPosition != -1
					&& position == nextSectionPosition - 1) {
				return 2;
			}
			return 1;
		}
		return 0;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// Titles the pinned header with the section string of the row at the given position.
		int section = getSectionForPosition(position);
		String title = (String) getSections()[section];
		((TextView) header.findViewById(R.id.group_title)).setText(title);
	}

	@Override
	public Object[] getSections() {
		// Builds a new array from mSections on each call.
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections give -1, which getPinnedHeaderState uses to detect the last
		// section.
		return section >= 0 && section < mPositions.size() ? mPositions
				.get(section) : -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position >= 0 && position < getChildrenCount(1)) {
			// A miss returns minus the insertion point minus one, so -index-2 is the section whose
			// start precedes the position: with starts [0, 3, 7], position 5 yields -3 and thus
			// section 1, while an exact hit on 3 yields 1.
			int index = Arrays.binarySearch(mPositions.toArray(), position);
			return index >= 0 ? index : -index - 2;
		}
		return -1;

	}

	/**
	 * Posts an inviteMsg command with the user id and type to the server through the shared Volley
	 * queue under the tag ContactsAdapter; both listeners ignore the outcome.
	 */
	private void addInvite(String userid, int usertype) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "inviteMsg");
		params.put("userid", userid);
		params.put("usertype", String.valueOf(usertype));

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {

					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest,
 "ContactsAdapter");
	}

	/**
	 * Runs saveDailRecord off the main thread and always reports true.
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
		protected Boolean doInBackground(Void... arg0) {
			saveDailRecord(userid, reciver, reciver_avatal, short_dn);
			return true;
		}

	}

	SaveDailTask saveDailTask;

	/**
	 * An earlier task that has not finished is cancelled before a new one runs, so a quick second
	 * call replaces the first.
	 */
	private void syncSaveDailRecords(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		if (saveDailTask != null
				&& saveDailTask.getStatus() != AsyncTask.Status.FINISHED) {
			saveDailTask.cancel(true);
		}

		saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal,
				short_dn);
		saveDailTask.execute();
	}

	/**
	 * Stores one record row with the default account's login name and the current time in
	 * milliseconds; an exception from reading the account or from the insert is caught and the row
	 * is not written.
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
			context.getContentResolver().insert(
					Ws.RecordsTable.CONTENT_URI, values);
		} catch (Exception e) {
		}
	}

	public Handler getUpdateHandle() {
		return updateHandle;
	}

	public void setUpdateHandle(Handler updateHandle) {
		this.updateHandle = updateHandle;
	}

	public List<InviteInfo> getSelectItems() {
		return selectItems;
	}

	/**
	 * Accepts null; isSelected and delSelect then return false and the next checkbox tap creates a
	 * new list.
	 */
	public void setSelectItems(List<InviteInfo> selectItems) {
		this.selectItems = selectItems;
	}

	public AccountData getAccount() {
		return account;
	}

	public void setAccount(AccountData account) {
		this.account = account;
	}
}
