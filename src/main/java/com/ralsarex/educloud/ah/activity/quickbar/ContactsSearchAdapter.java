/*
 * Shows contacts grouped into letter sections. Each row can open a chat, tick an invite box, and,
 * when short numbers are enabled, send an SMS or call the contact's short number. A flat row
 * position is mapped to its section by a binary search over mPositions, which holds each section's
 * first position. The contact is then taken from that section's list in mMap by its offset from
 * the section start. Scrolling keeps the pinned header and the alphabet bar in step with the first
 * visible row. Placing a call also saves a call record through a content provider on a background
 * AsyncTask.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralsarex.educloud.ah.Consts;
import com.ralsarex.educloud.ah.NetVclass;
import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.lib.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Alphabetically sectioned contact list that also drives the pinned header and the quick alphabet
 * bar. Rows live in per-section lists in mMap; mContacts only supplies the total row count.
 */
public class ContactsSearchAdapter extends BaseAdapter implements SectionIndexer,
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {


	private LayoutInflater inflater;
	public List<ClazzWorkContact> mContacts;
	/**
	 * First flat position of each section, ascending and indexed like mSections;
	 * getSectionForPosition's binary search depends on this order.
	 */
	private List<Integer> mPositions;
	private List<String> mSections;
	private Map<String, List<ClazzWorkContact>> mMap;
	/**
	 * Cached together with curSection so onScroll moves the alphabet bar only when the section
	 * changes; -1 forces the first update.
	 */
	private int curFirstVisibleItem = -1;
	private int curSection = -1;

	private QuickAlphabeticBar mQuickAlphabeticBar;

	/**
	 * The latest save task, kept so a new call can cancel a save that has not finished.
	 */
	SaveDailTask saveDailTask;

	/**
	 * The collections are kept as given; mContacts' size must equal the total length of mMap's
	 * section lists, since row lookups assume it.
	 */
	public ContactsSearchAdapter(Context context, List<ClazzWorkContact> contacts, Map<String, List<ClazzWorkContact>> map,
			List<String> sections, List<Integer> positions, QuickAlphabeticBar qab) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.mContacts = contacts;
		this.mMap = map;
		this.mSections = sections;
		this.mPositions = positions;
		this.mQuickAlphabeticBar = qab;
	}

	public int getCount() {
		// The row count comes from mContacts, while rows are read from mMap, so the two must stay
		// in agreement.
		return mContacts.size();
	}

	public ClazzWorkContact getItem(int position) {
		int section = getSectionForPosition(position);
		// With mPositions [0,3,7], position 5 is in section 1 at offset 5-3=2, so the third
		// contact of that section is returned.
		return mMap.get(mSections.get(section)).get(position - getPositionForSection(section));
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);

		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ex_pinned_header_listview_item, null);
			holder = new ViewHolder();
			holder.group = (TextView) convertView.findViewById(R.id.group_title);
			holder.group_layout = (FrameLayout) convertView.findViewById(R.id.group_layout);
			holder.name = (TextView) convertView.findViewById(R.id.column_title);
			holder.avatar_iv = (ImageView) convertView.findViewById(R.id.avatar_iv);
			holder.sms = (ImageView) convertView.findViewById(R.id.ic_sms);
			holder.phone = (ImageView) convertView.findViewById(R.id.ic_tel);
			holder.invite = (CheckBox) convertView.findViewById(R.id.invite_ck);


			convertView.setTag(R.layout.ex_pinned_header_listview_item, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.layout.ex_pinned_header_listview_item);
		}
		
		// Anonymous listeners need a final reference to the holder.
		final ViewHolder finalHolder = holder;
        holder.invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!finalHolder.invite.isChecked())
                {
                    finalHolder.invite.setChecked(true);
                }
            }
        });

		// Only the first row of a section shows the inline group title; the rest hide it.
		if (getPositionForSection(section) == position) {
			holder.group_layout.setVisibility(View.VISIBLE);
			holder.group.setText(mSections.get(section));
		} else {
			holder.group_layout.setVisibility(View.GONE);
		}
		final ClazzWorkContact item = mMap.get(mSections.get(section)).get(
				position - getPositionForSection(section));
		

		ImageUtils.displayAvatar(Consts.IMAGE_IP + item.avatar_url,
				holder.avatar_iv, item.type);

		holder.name.setText(item.name);

		// The plain tag holds the contact, and the holder sits under a keyed tag, so the two do
		// not overwrite each other.
		convertView.setTag(item);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Chat id is the contact id as a string, chattype 0, type 1, all packed into one
				// Bundle under "data".
				Intent chatIntent = new Intent();
				chatIntent.setClass(context, ChatActivity.class);
				Bundle chatInfo = new Bundle();
				chatInfo.putString("chatid", item.id + "");
				chatInfo.putInt("chattype", 0);
				chatInfo.putInt("type", 1);
				chatInfo.putString("name", item.name);

				chatIntent.putExtra("data", chatInfo);

				LogUtils.d("ContactsSearchAdapter starting chat----> buddyId=" + item.id + " chattype="
						+ 0 + " name=" + item.name);

				context.startActivity(chatIntent);
			}
		});
		
		// A click marks the contact as invited and re-ticks the box if the click unticked it, so a
		// tap can set the invite but not clear it.
		holder.invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.invite = 1;
                if(!finalHolder.invite.isChecked())
                {
                    finalHolder.invite.setChecked(true);
                }
            }
        });
		// The box state is set from the contact because a recycled view still shows the previous
		// row's tick; invite values other than 0 or 1 leave it unchanged.
		if(item.invite == 0)
		{
		    holder.invite.setChecked(false);
		}
		if(item.invite == 1)
		{
		    holder.invite.setChecked(true);
		}
		

		// With short numbers off (-1 or 0), both icons are hidden and the method returns before
		// any SMS or call listener is attached.
		if (NetVclass.HAS_SHORTDN == -1 || NetVclass.HAS_SHORTDN == 0) {
			holder.phone.setVisibility(View.INVISIBLE);
			holder.sms.setVisibility(View.INVISIBLE);
			return convertView;

		} 
		else {


            // A value other than -1, 0 or 1 skips these visibility checks, so the icons keep
            // whatever visibility the recycled view had, yet listeners are still attached.
            if (NetVclass.HAS_SHORTDN == 1) {
            	
            	//老师能查看全部
            	if (NetVclass.IS_TEACHER &&StringUtil.isNullOrEmpty(item.short_dn)) {
            		holder.phone.setVisibility(View.INVISIBLE);
					holder.sms.setVisibility(View.INVISIBLE);
					return convertView;
            	}
            	
            	
            	// Reached by teachers whose contact has a short number and by all parents; the
            	// parent check below may hide the icons again.
            	holder.phone.setVisibility(View.VISIBLE);
    			holder.sms.setVisibility(View.VISIBLE);
            	
            	//家长只能查看自己班级的联系人
    			if (!NetVclass.IS_TEACHER
    					&& ((!NetVclass.CLAZZID.contains(item.classid)) || StringUtil.isNullOrEmpty(item.short_dn))) {
    				
    				holder.phone.setVisibility(View.INVISIBLE);
    				holder.sms.setVisibility(View.INVISIBLE);
    				return convertView;
    				
    			}
            	holder.phone.setVisibility(View.VISIBLE);
    			holder.sms.setVisibility(View.VISIBLE);

            } 
            
            


			// Opens an SMS composer addressed to the short number with an empty body.
			holder.sms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Uri smsToUri = Uri.parse("smsto:" + item.short_dn);
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", "");
					context.startActivity(intent);
				}
			});
			holder.phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// ACTION_CALL places the call directly rather than opening the dialer, which
					// needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.short_dn));
					context.startActivity(intent);

					// The record save is posted to the handler's thread, so it runs after this
					// click handler returns.
					new Handler().post(new Runnable() {

						@Override
						public void run() {
							syncSaveDailRecords(item.id, item.name, item.avatar_url, item.short_dn);
						}
					});
				}
			});

		}

		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The list repositions or pushes its pinned header for the new first row.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}

		if (curFirstVisibleItem != firstVisibleItem) {
			curFirstVisibleItem = firstVisibleItem;
			int section = getSectionForPosition(curFirstVisibleItem);
			if (curSection != section) {
				curSection = section;
				String letter = (String) getSections()[curSection];
				mQuickAlphabeticBar.setPositionByLetter(letter);
			}
		}
	}

	// 0: header gone, 1: header visible, 2: header pushed up by the next section
	@Override
	public int getPinnedHeaderState(int position) {
		// Positions outside the list report 0, so no header is drawn.
		if (position < 0 || getCount() <= position) {
			return 0;
		}

		int section = getSectionForPosition(position);
		int nextSectionPosition = getPositionForSection(section + 1);
		// With section starts 0, 3 and 7, position 6 is the last row of section 1 and returns 2.
		// The last section never returns 2 because the next start is -1.
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			return 2;
		}

		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		int section = getSectionForPosition(position);
		String title = (String) getSections()[section];
		((TextView) header.findViewById(R.id.group_title)).setText(title);
	}

	@Override
	public Object[] getSections() {
		// Builds a new array on each call from the current section titles.
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mPositions.size()) {
			return -1;
		}
		return mPositions.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= getCount()) {
			return -1;
		}

		// not a section start: take the section before the insertion point
		int index = Arrays.binarySearch(mPositions.toArray(), position);
		// With mPositions [0,3,7] and position 5, binarySearch returns -3 (insertion point 2), and
		// -(-3)-2 gives section 1. An exact hit such as 3 returns its own index.
		return index >= 0 ? index : -index - 2;
	}

	private Context context;

	private class ViewHolder {

		TextView group;
		FrameLayout group_layout;
		TextView name;
		ImageView avatar_iv;

		ImageView sms;
		ImageView phone;
		CheckBox invite;
	}

	/**
	 * A save still pending or running is cancelled with interruption before the new one starts.
	 */
	private void syncSaveDailRecords(long userid, final String reciver, final String reciver_avatal,
			final String short_dn) {
		if (saveDailTask != null && saveDailTask.getStatus() != AsyncTask.Status.FINISHED) {
			saveDailTask.cancel(true);
		}
		saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal, short_dn);
		saveDailTask.execute();
	}


	private void saveDailRecord(long userid, final String reciver, String reciver_avatal, String short_dn) {
		try {
			// The record is filed under the current account's login name. Any exception from the
			// lookup or the insert is caught and dropped, so saving never affects the call.
			String account_name = BaseApplication.getInstance().getDefaultAccount().getLoginname();
			ContentValues values = new ContentValues();
			values.put("account_name", account_name);
			values.put("records_id", userid);
			values.put("reciver", reciver);
			// Call time is stored as wall-clock milliseconds.
			values.put("records_time", System.currentTimeMillis());
			values.put("reciver_avatal",reciver_avatal);
			values.put("short_dn",short_dn);

			context.getContentResolver().insert(Ws.RecordsTable.CONTENT_URI, values);
		} catch (Exception e) {
		}

	}

	/**
	 * Runs saveDailRecord off the main thread and always reports TRUE.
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
		protected Boolean doInBackground(Void... v) {
			saveDailRecord(userid, reciver, reciver_avatal, short_dn);
			return Boolean.TRUE;
		}

	}

}
