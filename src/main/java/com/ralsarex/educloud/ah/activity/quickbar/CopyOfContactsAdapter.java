/*
 * Backs an expandable contact list with a pinned letter header and an alphabet bar. Group 0 rows
 * come straight from that group's pinner list. Rows of other groups are looked up in mMap by their
 * section letter: mSections holds the letters, and mPositions holds the ascending row index where
 * each letter starts, counted among group 1's children. getSectionForPosition and
 * getPositionForSection convert between the two and feed getChildView, the pinned-header callbacks
 * and onScroll, which keeps the alphabet bar on the current letter. A contact row can open a chat
 * or send an invite that updates the row before the server answers, and on phone type 1 it can
 * start an SMS or a call whose record is saved by a background task.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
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
import com.ralsarex.educloud.ah.activity.quickbar.CopyOfPinnedHeaderListView.PinnedHeaderAdapter;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.http.WDJsonObjectRequest;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.StatusUtils;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.utils.Utils;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.educloud.ah.widget.MyCommonDialog;
import com.ralsarex.lib.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CopyOfContactsAdapter extends BaseExpandableListAdapter implements
		SectionIndexer, PinnedHeaderAdapter, OnScrollListener {

	private LayoutInflater inflater;
	public List<ClazzWorkContact> mContacts;
	/**
	 * Contacts of the non-first groups, keyed by section letter and filled once in the
	 * constructor.
	 */
	private Map<String, List<ClazzWorkContact>> mMap = new HashMap<String, List<ClazzWorkContact>>();
	private List<String> mSections = new ArrayList<String>();
	/**
	 * Start row of each section among group 1's children, in ascending order;
	 * getSectionForPosition binary-searches it, so that order must hold.
	 */
	private List<Integer> mPositions = new ArrayList<Integer>();
	private Context context;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	/**
	 * Last first-visible row and section seen by onScroll. A value of -1 means none, so the next
	 * scroll into the lettered rows always updates the bar.
	 */
	private int curFirstVisibleItem = -1;
	private int curSection = -1;
	private List<ContactsWorkPinner> workPinner = new ArrayList<ContactsWorkPinner>();
	private boolean firstGroupExpanded = false;
	private List<ClazzWorkContact> inviteList = new ArrayList<ClazzWorkContact>();
	private MyCommonDialog dialog;
	private static boolean IS_INVITEING = false;

	/**
	 * Phone type, kept in 1..3 by the constructor's check when possible; only 1 enables the call
	 * and SMS icons in getChildView. It stays 0 when the application instance is null.
	 */
	private int ptype = 0;

	public CopyOfContactsAdapter(Context context,
			List<ContactsWorkPinner> workPinner,
			Map<String, List<ClazzWorkContact>> map, List<String> sections,
			List<Integer> positions, QuickAlphabeticBar quickAlphabeticBar) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		// The pinners, map, sections and positions are copied into this adapter's own collections,
		// so later adds or removes on the caller's collections do not reach the adapter.
		this.workPinner.addAll(workPinner);

		mMap.putAll(map);
		mSections.addAll(sections);
		mPositions.addAll(positions);
		mQuickAlphabeticBar = quickAlphabeticBar;

		BaseApplication app = BaseApplication.getInstance();
		if (app != null) {
			ptype = app.getPhoneType();
			// A type outside 1..3 from getPhoneType falls back to getPhoneInfos, whose value is
			// not range-checked here.
			if (ptype <= 0 || ptype > 3) {
				LogUtils.e("--->phone type invalid, phonetype =" + ptype);
				ptype = app.getPhoneInfos();
			}
		} else {
			LogUtils.e("--->phone type failed, app is null" + ptype);
		}

		LogUtils.e("--->phone type is" + ptype);
	}

	@Override
	public int getGroupCount() {
		return workPinner.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return workPinner.get(groupPosition).getContactList().size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return workPinner.get(groupPosition).getGroupName();
	}

	@Override
	public ClazzWorkContact getChild(int groupPosition, int childPosition) {
		// The section is computed even for group 0, where it goes unused. For other groups, with
		// mPositions [0, 3, 7] and childPosition 5, section is 1 and the contact is entry 5 - 3 =
		// 2 of the list under mSections[1].
		int section = getSectionForPosition(childPosition);
		if (groupPosition == 0) {
			return workPinner.get(groupPosition)
					.getContactList().get(childPosition);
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
		// Ids are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// 获取分组文本信息
		String groupName = getGroup(groupPosition);

		TextView mContactName;
		TextView mContactNum;
		ImageView mSelectorImage;

		// The three views are cached as keyed tags on the recycled header view instead of in a
		// holder object.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contacts_head, null);

			mContactName = (TextView) convertView
					.findViewById(R.id.contact_name);

			mSelectorImage = (ImageView) convertView
					.findViewById(R.id.selector_image);

			mContactNum = (TextView) convertView.findViewById(R.id.contact_num);

			convertView.setTag(R.id.contact_name, mContactName);
			convertView.setTag(R.id.selector_image, mSelectorImage);
			convertView.setTag(R.id.contact_num, mContactNum);

		} else {
			mContactName = (TextView) convertView.getTag(R.id.contact_name);
			mSelectorImage = (ImageView) convertView
					.getTag(R.id.selector_image);
			mContactNum = (TextView) convertView.getTag(R.id.contact_num);
		}
		mContactName.setText(groupName);
		// The count shown is the size of the group's pinner contact list.
		mContactNum.setText("(共:" + getChildrenCount(groupPosition) + "人)");

		convertView.setClickable(true);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final int section = getSectionForPosition(childPosition);
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.ex_pinned_header_listview_item, null);
			holder = new ViewHolder();

			holder.group = (TextView) convertView
					.findViewById(R.id.group_title);
			holder.group_layout = (FrameLayout) convertView
					.findViewById(R.id.group_layout);
			holder.name = (TextView) convertView
					.findViewById(R.id.column_title);
			holder.avatar_iv = (CircularImage) convertView
					.findViewById(R.id.avatar_iv);
			holder.sms = (ImageView) convertView.findViewById(R.id.ic_sms);
			holder.phone = (ImageView) convertView.findViewById(R.id.ic_tel);
			holder.invite = (ImageView) convertView
					.findViewById(R.id.ic_invite);
			// The holder goes under a keyed tag so that the view's plain tag stays free for the
			// bound contact set further down.
			convertView.setTag(R.layout.ex_pinned_header_listview_item, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.layout.ex_pinned_header_listview_item);
		}

		// 如果一班人物隐藏首字母
		if (groupPosition == 0) {
			holder.group_layout.setVisibility(View.GONE);
		} else {
			// Only the first row of a section shows the letter strip: with mPositions [0, 3, 7],
			// that is rows 0, 3 and 7.
			if (getPositionForSection(section) == childPosition) {
				holder.group_layout.setVisibility(View.VISIBLE);
				holder.group.setText(mSections.get(section));
			} else {
				holder.group_layout.setVisibility(View.GONE);
			}
		}

		try {

			final ClazzWorkContact item = getChild(groupPosition, childPosition);

			holder.name.setText(item.name);

			final ViewHolder finalHolder = holder;

			LogUtils.e("----->IS_TEACHER=" + NetVclass.IS_TEACHER + " invite="
					+ item.invite + " userId=" + item.id);
			// Teachers get the four-argument avatar call (greyed) for contacts with invite 2 or 1,
			// who do not use the client yet; everyone else uses the plain call.
			if (NetVclass.IS_TEACHER
					&& (1 == item.invite || (item.invite == 2))) {

				ImageUtils.displayAvatar(item.avatar_url,
						holder.avatar_iv, true, context);
			} else {
				ImageUtils.displayAvatar(item.avatar_url, holder.avatar_iv);
			}

			convertView.setTag(item);

			// Tapping anywhere on the row opens ChatActivity with one bundle under "data" holding
			// the contact id as chatid, chattype 0, type 1 and the name.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, ChatActivity.class);
					Bundle b = new Bundle();
					b.putString("chatid", item.id + "");
					b.putInt("chattype", 0);
					b.putInt("type", 1);
					b.putString("name", item.name);
					intent.putExtra("data", b);
					LogUtils.d("contact starting chat----> buddyId="
							+ item.id + " chattype=" + 0 + " name="
							+ item.name);
					context.startActivity(intent);
				}
			});

			// The invite icon needs a teacher viewer, a contact type other than 2 and a dn that
			// passes the phone check. Then invite 2 (not invited yet) shows the normal icon, 1
			// (invited) the checked icon, and any other value (0, uses the client) hides it.
			if (NetVclass.IS_TEACHER && item.type != 2) {
				if (StringUtil.isNullOrEmpty(item.dn)
						|| !Utils.isPhoneNumber(item.dn)) {
					holder.invite.setVisibility(View.GONE);
				} else {
					if (item.invite == 2) {
						holder.invite.setVisibility(View.VISIBLE);
						holder.invite
								.setImageResource(R.drawable.invite_normal);
					} else if (item.invite == 1) {
						holder.invite.setVisibility(View.VISIBLE);
						holder.invite.setImageResource(R.drawable.invite_checked);
					} else {
						holder.invite.setVisibility(View.GONE);
					}
				}
			} else {
				holder.invite.setVisibility(View.GONE);
			}

			holder.invite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is kept in the shared field so that both button listeners reach
					// the one being shown; a later tap on any row replaces it.
					dialog = new MyCommonDialog(context, "提示",
							"确定邀请" + item.name + "使用和教育客户端吗?", "取消", "确定");
					dialog.setOkListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The row is marked invited locally before the request is sent.
							// addInvite puts it back to not invited if the request fails.
							finalHolder.invite
									.setImageResource(R.drawable.invite_checked);
							finalHolder.invite.setClickable(false);

							item.invite = 1;

							addInvite(String.valueOf(item.id),
									item.type, item);
							dialog.dismiss();
						}
					});
					dialog.setCancelListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
					dialog.show();
				}
			});
			// setOnClickListener makes the icon clickable again; an invited contact's stays not.
			holder.invite.setClickable(item.invite != 1);

			LogUtils.e("--->sms ptype=" + ptype);
			if (1 == ptype) {
				// HAS_SHORTDN of -1 or 0 hides call and SMS. INVISIBLE keeps their space in the
				// row, and the early return skips the listener setup below.
				if (!((NetVclass.HAS_SHORTDN == -1) || (NetVclass.HAS_SHORTDN == 0))) {
					holder.phone.setVisibility(View.VISIBLE);
					holder.sms.setVisibility(View.VISIBLE);
				} else {

					holder.phone.setVisibility(View.INVISIBLE);
					holder.sms.setVisibility(View.INVISIBLE);
					LogUtils.e("--->sms 1, VclassType.NOT_Vclass=-1 NetVclass.HAS_SHORTDN="
							+ NetVclass.HAS_SHORTDN + " VclassType.NO_Vclass="
							+ 0);
					return convertView;
				}

				// With HAS_SHORTDN 1, a teacher needs the contact's short_dn, and any other viewer
				// also needs the contact's classid to be in CLAZZID. Other HAS_SHORTDN values show
				// both icons without these checks.
				if (NetVclass.HAS_SHORTDN == 1) {
					if (NetVclass.IS_TEACHER
							&& StringUtil.isNullOrEmpty(item.short_dn)) {
						holder.phone.setVisibility(View.INVISIBLE);
						holder.sms.setVisibility(View.INVISIBLE);
						LogUtils.e("--->sms 2");
						return convertView;
					} else {
						holder.phone.setVisibility(View.VISIBLE);
						holder.sms.setVisibility(View.VISIBLE);
					}

					if (!NetVclass.IS_TEACHER
							&& (!NetVclass.CLAZZID.contains(item.classid)
									|| StringUtil.isNullOrEmpty(item.short_dn))) {
						holder.phone.setVisibility(View.INVISIBLE);
						holder.sms.setVisibility(View.INVISIBLE);
						LogUtils.e("--->sms 3");
						return convertView;
					} else {
						holder.phone.setVisibility(View.VISIBLE);
						holder.sms.setVisibility(View.VISIBLE);
					}
				} else {
					holder.phone.setVisibility(View.VISIBLE);
					holder.sms.setVisibility(View.VISIBLE);
				}

				// SMS and call both target short_dn, not dn.
				holder.sms.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("smsto:" + item.short_dn);
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra("sms_body", "");
						context.startActivity(intent);

					}
				});

				holder.phone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtils.e("----->name=" + item.name + " type="
								+ item.type + " userId=" + item.id);
						// 调用系统方法拨打电话
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + item.short_dn));
						// The dial number, contact type and id are stored on the application
						// before the call starts. Without an instance, only a log line is written
						// and the call still starts.
						BaseApplication app = BaseApplication.getInstance();
						if (app != null) {
							app.setDailNum(item.short_dn);
							app.setCalltype(item.type + "");
							app.setCallUserId(item.id + "");
							app.setNeedSendMsg(true);
						} else {
							LogUtils.e("CopyOfContactsAdapter, short_dn="
									+ item.short_dn);
						}

						context.startActivity(intent);
						// The record save is posted to the looper of the clicking thread, so it
						// runs after this click handler has returned.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								syncSaveDailRecords(item.id,
										item.name, item.avatar_url,
										item.short_dn);
							}
						});

					}
				});

				if (item.invite == 1) {
					holder.invite.setClickable(false);
				} else {
					holder.invite.setClickable(true);
				}
			} else {
				LogUtils.i("--->phone adapter ptype=" + ptype);
				// Any phone type other than 1 keeps both icons hidden while they still hold their
				// space in the row.
				holder.phone.setVisibility(View.INVISIBLE);
				holder.sms.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {

		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable; taps are handled by the row and icon listeners set in
		// getChildView.
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * firstGroupExpanded is set true when group 0 expands and false when it collapses; onScroll
	 * relies on exactly this meaning.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The pinned header is configured with the raw list position, before any adjustment.
		if (view instanceof CopyOfPinnedHeaderListView) {
			((CopyOfPinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			// Header views are removed first. The next step also removes group 0's children when
			// that group is expanded, plus two more rows, which gives an index among group 1's
			// children. Example: one header view, first visible 10 and an expanded group 0 of 5
			// give 10 - 1 - 5 - 2 = 2.
			firstVisibleItem -= ((CopyOfPinnedHeaderListView) view).getHeaderViewsCount();
		}

		// 组1不显示首字母信息
		firstVisibleItem = firstGroupExpanded ? firstVisibleItem
				- getChildrenCount(0) - 2 : firstVisibleItem - 2;
		// A negative value means the list is still above the lettered rows, so the bar is cleared
		// with -1, and the row and section are forgotten so that coming back down sets it again.
		if (firstVisibleItem < 0) {
			mQuickAlphabeticBar.setPosition(-1);
			curFirstVisibleItem = curSection = -1;
		} else {
			try {
				// The bar changes only when the row changes, and then only when its section
				// changes, so scrolling within one letter sets nothing.
				if (curFirstVisibleItem != firstVisibleItem) {
					curFirstVisibleItem = firstVisibleItem;
					int section = getSectionForPosition(curFirstVisibleItem);
					if (curSection != section) {
						curSection = section;
						String letter = (String) getSections()[curSection];
						mQuickAlphabeticBar.setPositionByLetter(letter);
					}
				}
			} catch (Exception e) {
			}
		}

	}

	// 0: 隐藏, 1: 显示, 2: 被上推
	@Override
	public int getPinnedHeaderState(int position) {
		// Positions count among group 1's children, and any position outside them hides the
		// header.
		if (position < 0
				|| (position >= getChildrenCount(1))) {

			return 0;
		} else {
			int section = getSectionForPosition(position);
			int nextSectionPosition = getPositionForSection(section + 1);

			// State 2 marks the last row of a section, where the next letter's header pushes this
			// one up. With [0, 3, 7], row 2 gives 2 and row 1 gives 1. The last section has no
			// next start (-1), so its rows stay at 1.
			if (nextSectionPosition != -1
					&& position == nextSectionPosition - 1) {

				return 2;
			}
			return 1;
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// Expects a position inside group 1's rows, where getSectionForPosition returns a valid
		// index into the sections.
		int section = getSectionForPosition(position);
		String title = (String) getSections()[section];
		((TextView) header.findViewById(R.id.group_title)).setText(title);

	}

	@Override
	public Object[] getSections() {
		// Each call returns a fresh array built from mSections.
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		return section >= 0 && section < mPositions.size() ? mPositions
				.get(section) : -1;
	}

	@Override
	public int getSectionForPosition(int position) {

		// binarySearch needs mPositions ascending. A miss returns -(insertion point) - 1, which
		// -section - 2 turns into the section that starts before position: with [0, 3, 7],
		// position 5 gives -3 and then 1. An out-of-range position gives -1, which the same
		// formula keeps at -1.
		int section = position >= 0 && position < getChildrenCount(1) ? Arrays
				.binarySearch(mPositions.toArray(), position) : -1;
		if (section < 0) {
			section = -section - 2;
		}

		return section;
	}

	// 邀请
	private void addInvite(String userid, int usertype, final ClazzWorkContact item) {
		// Posts inviteMsg with the contact's id and type as form parameters to SERVER_URL.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "inviteMsg");
		params.put("userid", userid);
		params.put("usertype", String.valueOf(usertype));

		// A refusal or a network error marks the contact not invited again and tells the user. The
		// queue tag "ContactsAdapter" lets these requests be cancelled as a group.
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_URL, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jo) {
						// Only result 1 counts as success and leaves invite at 1. Any other result
						// resets the contact, and notifyDataSetChanged redraws its row with the
						// normal icon.
						if (jo.optInt("result") != 1) {
							item.invite = 2;
							notifyDataSetChanged();
							StatusUtils.handleStatus(jo, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						item.invite = 2;
						notifyDataSetChanged();
						StatusUtils.handleError(volleyError, context);
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest, "ContactsAdapter");
	}

	private class ViewHolder {
		TextView group;
		TextView name;
		ImageView sms;
		CircularImage avatar_iv;
		ImageView phone;
		ImageView invite;
		FrameLayout group_layout;
	}

	// 在通讯录界面中调用系统拨号界面拨号时，进行拨号记录存储
	SaveDailTask saveDailTask;

	private void syncSaveDailRecords(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		// An unfinished earlier save is asked to cancel before the new one starts, so the field
		// tracks only the latest task.
		if (saveDailTask != null
				&& saveDailTask.getStatus() != AsyncTask.Status.FINISHED) {
			saveDailTask.cancel(true);
		}
		saveDailTask = new SaveDailTask(userid, reciver, reciver_avatal,
				short_dn);
		saveDailTask.execute();
	}

	/**
	 * Runs saveDailRecord off the main thread and always reports true.
	 */
	class SaveDailTask extends AsyncTask<Void, Void, Boolean> {

		long userid;
		String reciver;
		String reciver_avatal;
		String short_dn;

		public SaveDailTask(long userid, String reciver,
				String reciver_avatal, String short_dn) {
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

	/**
	 * Inserts one call record for the current login account, timestamped in milliseconds. Any
	 * exception inside, including one from looking up the account, ends the method with nothing
	 * inserted.
	 */
	private void saveDailRecord(long userid, String reciver,
			String reciver_avatal, String short_dn) {
		try {
			String accountName = BaseApplication.getInstance()
					.getDefaultAccount().getLoginname();
			ContentValues cv = new ContentValues();
			cv.put("account_name", accountName);
			cv.put("records_id", userid);
			cv.put("reciver", reciver);
			cv.put("records_time", System.currentTimeMillis());
			cv.put("reciver_avatal", reciver_avatal);
			cv.put("short_dn", short_dn);
			context.getContentResolver().insert(Ws.RecordsTable.CONTENT_URI, cv);
		} catch (Exception e) {
		}

	}

}
