/*
 * Renders one row of a conversation list from a cursor row. It resolves the title and avatar from
 * contacts or groups, or from fixed resources for system message types. It also sets a preview
 * line, a date for chat messages and an unread badge. Call init once with the cursor to cache
 * column indices, then call bindView for each row with the cursor on that row. When a chat's
 * contact or group cannot be found, bindView deletes that thread from the thread table through the
 * content resolver instead of showing it, and usually stops binding.
 */
package com.ralsarex.educloud.ah.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.AccountData;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.datasource.DataSource;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.lib.util.LogUtils;

import info.emm.LocalData.DateUnit;

public class ChatListItem extends LinearLayout {

	/**
	 * Child views are looked up in onFinishInflate, so they stay null until the layout has been
	 * inflated.
	 */
	private CircularImage mAvatarView;
	private MarqueeText mBuddyNameView;
	private TextView mMsgTextView;
	private TextView mDateView;
	private TextView mUnreadCountView;
	private ImageView unread_iv;

	/**
	 * Column indices filled by init; they stay 0 until init runs, so bindView before init reads
	 * column 0 for every field.
	 */
	private int mBuddyIdColumn;
	private int mMsgBodyColumn;
	private int mSentTimeColumn;
	private int mRecieveTimeColumn;
	private int mIsInBoundColumn;
	private int mMsgTypeColumn;
	private int mChatTypeColumn;
	private int mUserIdColumn;
	private int mUnreadCountColumn;
	private int mThreadTypeColumn;
	private int mOrgNameColumn;
	/**
	 * Field initializers run before the constructor body, so the application and data source are
	 * captured when the view is created, not per bind.
	 */
	BaseApplication mSchoolApp = BaseApplication.getInstance();
	DataSource mDataSource = mSchoolApp.getDataSource();
	Context mContext;
	/**
	 * May stay null here if the application was unavailable at construction; bindView fetches it
	 * again lazily.
	 */
	private SharedPreferences sp = null;

	public ChatListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (mSchoolApp != null) {
			sp = mSchoolApp.getSp();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatarView = (CircularImage) findViewById(R.id.avatar);
		mBuddyNameView = (MarqueeText) findViewById(R.id.buddy_name);
		mMsgTextView = (TextView) findViewById(R.id.msg_text);
		mDateView = (TextView) findViewById(R.id.date);
		mUnreadCountView = (TextView) findViewById(R.id.unread_count);
		unread_iv = (ImageView) findViewById(R.id.unread_iv);
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if any named column is absent, so the
	 * cursor's projection must include all eleven columns.
	 */
	public void init(Cursor cursor) {
		mBuddyIdColumn = cursor
				.getColumnIndexOrThrow("buddy_id");
		mMsgBodyColumn = cursor
				.getColumnIndexOrThrow("msg_body");
		mRecieveTimeColumn = cursor
				.getColumnIndexOrThrow("msg_receive_time");
		mSentTimeColumn = cursor
				.getColumnIndexOrThrow("msg_sent_time");
		mIsInBoundColumn = cursor
				.getColumnIndexOrThrow("msg_is_inbound");
		mMsgTypeColumn = cursor.getColumnIndexOrThrow("msg_type");
		mChatTypeColumn = cursor
				.getColumnIndexOrThrow("chat_type");
		mUserIdColumn = cursor.getColumnIndexOrThrow("user_id");
		mUnreadCountColumn = cursor
				.getColumnIndexOrThrow("unread_count");
		mThreadTypeColumn = cursor
				.getColumnIndexOrThrow("thread_type");
		mOrgNameColumn = cursor.getColumnIndexOrThrow("org_name");
	}

	public void bindView(Cursor cursor) {
		Resources rs = getResources();

		CircularImage avatarIcon = mAvatarView;
		MarqueeText buddyNameView = mBuddyNameView;
		TextView msgText = mMsgTextView;
		TextView dateText = mDateView;

		String buddyId = cursor.getString(mBuddyIdColumn);
		int chattype = cursor.getInt(mChatTypeColumn);
		String msgBody = cursor.getString(mMsgBodyColumn);
		final int unreadcount = cursor.getInt(mUnreadCountColumn);
		int msgType = cursor.getInt(mMsgTypeColumn);

		LogUtils.e("buddid = " + buddyId + "  chattype = " + chattype
				+ "  msgBody = " + msgBody + " msgType=" + msgType);
		// Chat type 0 resolves the title from a single contact. Any other chat type is handled by
		// msgType, either as a fixed system entry or as a group chat.
		if (chattype == 0) {// 点对点聊天
			// The id must be longer than the five-character prefix. For example, "1034_57" has
			// length 7, so substring(5) gives "57" and the contact id 57. Anything of length 5 or
			// less gets a placeholder title.
			if (buddyId.length() <= "1034_".length()) {
				buddyNameView.setText(buddyId + "");
				avatarIcon.setImageResource(R.drawable.group_avatar);
				LogUtils.e("ChatListItem, sigle chat, invalid buddyId! buddyId="
						+ buddyId);
			} else {
				long id = Long.parseLong(buddyId.substring(
						"1034_".length(), buddyId.length()));
				ClazzWorkContact contact = mDataSource.getContactById(mSchoolApp
						.getDefaultAccount().getLoginname(), id);
				if (contact == null) {
					LogUtils.e("--->single not find single name!!! buddyId="
							+ buddyId);
					// Only rows with msg_type 1, 2 or 3 for this buddy and account are deleted.
					// The method then returns whether or not the delete succeeded, so no preview,
					// date or badge is bound.
					String msgtype = "(1,3,2)";
					try {
						mContext.getContentResolver()
								.delete(Ws.ThreadTable.CONTENT_URI,
										"account_name=? AND "
												+ "buddy_id"
												+ "=? AND "
												+ "msg_type"
												+ " in " + msgtype,
										new String[] {
												BaseApplication.getInstance()
														.getDefaultAccount()
														.getLoginname(),
												buddyId });
						LogUtils.e("--->single del not found single chat!!! buddyId="
								+ buddyId);
					} catch (Exception e) {
						e.printStackTrace();
						buddyNameView.setText("单聊");
						avatarIcon.setImageResource(R.drawable.group_avatar);
						LogUtils.e("--->single del not found single chat failed!!! buddyId="
								+ buddyId);
					}
					return;
				}
				buddyNameView.setText(contact.getname());
				ImageUtils.displayAvatar(contact.avatar_url, avatarIcon);
			}
		} else {
			switch (msgType) {
			case 9:// 新闻
				buddyNameView.setText(getResources().getString(
						R.string.news));
				avatarIcon.setImageResource(R.drawable.campus_news);
				break;
			case 14:// 家校消息
				buddyNameView.setText(getResources().getString(
						R.string.msg_jxhz));
				avatarIcon.setImageResource(R.drawable.campus_jx);
				msgText.setText(R.string.msg_jx_adv_txt);
				break;
			case 10:// 班级空间
				BaseApplication mApp = BaseApplication.getInstance();
				AccountData account = mApp.getDefaultAccount();
				ClazzWorkContactGroup contact = mApp.getDataSource()
						.getContactGroupById(account.getLoginname(),
								Long.parseLong(buddyId)/100);
				if (contact != null) {
					buddyNameView.setText("班级空间  " + contact.school_name
							+contact.group_name);
					avatarIcon.setImageResource(R.drawable.campus_space);
				} else {
					LogUtils.e("--->space not find group name 1 !!! buddyId="
							+ buddyId);
					// On a successful delete this branch falls through to the preview and date
					// code below. Only a failed delete returns early, after setting a fallback
					// title.
					try {
						mContext.getContentResolver()
								.delete(Ws.ThreadTable.CONTENT_URI,
										"account_name=? AND "
												+ "buddy_id" + "=?",
										new String[] {
												BaseApplication.getInstance()
														.getDefaultAccount()
														.getLoginname(),
												buddyId });
						LogUtils.e("--->space del group chat 1 !!! buddyId="
								+ buddyId);
					} catch (Exception e) {
						e.printStackTrace();
						buddyNameView.setText("班级空间");
						avatarIcon.setImageResource(R.drawable.campus_space);
						LogUtils.e("--->space del group chat failed 1!!! buddyId="
								+ buddyId);
						return;
					}
				}
				break;
			case 12:// 课程表
				buddyNameView.setText(getResources().getString(
						R.string.syllabus));
				avatarIcon.setImageResource(R.drawable.syllabus);
				break;
			default:// 群聊
				cursor.getInt(mThreadTypeColumn);
				// Group ids carry a four-character prefix; "103412" yields group id 12. Ids of
				// length 4 or less delete the thread and return whatever the delete outcome.
				if (buddyId.length() <= "1034".length()) {
					LogUtils.e("--->group not find group name!!! buddyId="
							+ buddyId);
					try {
						mContext.getContentResolver()
								.delete(Ws.ThreadTable.CONTENT_URI,
										"account_name=? AND "
												+ "buddy_id" + "=?",
										new String[] {
												BaseApplication.getInstance()
														.getDefaultAccount()
														.getLoginname(),
												buddyId });
						LogUtils.e("--->group del group chat!!! buddyId="
								+ buddyId);
					} catch (Exception e) {
						e.printStackTrace();
						buddyNameView.setText("班级群聊");
						avatarIcon.setImageResource(R.drawable.group_avatar);
						LogUtils.e("--->group del group chat failed!!! buddyId="
								+ buddyId);
					}
					return;
				}
				long id = Long
						.parseLong(buddyId.substring("1034"
								.length(), buddyId.length()));
				ClazzWorkContactGroup group = mDataSource
						.getContactGroupById(mSchoolApp.getDefaultAccount()
								.getLoginname(), id);
				if (group != null) {
					// Group type 1 shows only the group name with its own avatar. Every other type
					// prefixes the class-group label and the school name.
					switch (group.type) {
					case 1:
						avatarIcon
								.setImageResource(R.drawable.group_avatar_self1);
						buddyNameView.setText(group.group_name);
						break;
					default:
						avatarIcon.setImageResource(R.drawable.group_avatar);
						buddyNameView
								.setText((group != null ? "班级群聊  "
										+ group.school_name + ""
										+ group.group_name : ""));
						break;
					}
				} else {// 找不到群信息时删除该会话
					LogUtils.e("--->group not find group name 1 !!! buddyId="
							+ buddyId);
					// As in the class-space case, a successful delete continues to the rest of the
					// binding; only a failure returns.
					try {
						mContext.getContentResolver()
								.delete(Ws.ThreadTable.CONTENT_URI,
										"account_name=? AND "
												+ "buddy_id" + "=?",
										new String[] {
												BaseApplication.getInstance()
														.getDefaultAccount()
														.getLoginname(),
												buddyId });
						LogUtils.e("--->group del group chat 1 !!! buddyId="
								+ buddyId);
					} catch (Exception e) {
						e.printStackTrace();
						buddyNameView.setText("班级群聊");
						avatarIcon.setImageResource(R.drawable.group_avatar);
						LogUtils.e("--->group del group chat failed 1!!! buddyId="
								+ buddyId);
						return;
					}
				}
				break;
			}

		}

		// The preview text is chosen by msgType alone, independent of chat type. Types not listed
		// leave the preview line unchanged.
		switch (msgType) {
		case 9:
			msgBody = "";
			// The news preview comes from the last push title stored per user under
			// "lastPushMsgTitle_" plus the user id. It falls back to a default string when that
			// value is empty or no preferences are available.
			if (mSchoolApp != null) {
				long userId = mSchoolApp.getDefaultAccount().getUserId();
				if (sp == null) {
					sp = BaseApplication.getInstance().getSp();
				}
				if (sp != null) {
					msgBody = sp.getString("lastPushMsgTitle_"
							+ userId, "");
				}
			}
			if (msgBody.equals("")) {
				msgText.setText(getResources().getString(R.string.msg_zx_adv_txt));
			} else {
				msgText.setText(FaceUtils.replaceFaceSmall(mContext,msgBody));
			}
			break;
		case 1:
			msgBody = cursor.getString(mMsgBodyColumn);
			if (msgBody.equals("")) {
				msgText.setText(getResources().getString(
						R.string.group_chat_slogan));
			} else {
				msgText.setText(FaceUtils.replaceFaceSmall(mContext,msgBody));
			}
			break;
		case 2:
			msgText.setText(rs.getString(R.string.audio));
			break;
		case 3:
			msgText.setText(rs.getString(R.string.pic));
			break;
		case 10:
			msgBody = cursor.getString(mMsgBodyColumn);
			msgText.setText(rs.getString(R.string.clazz_space_solgan));
			break;
		case 12:
			// The syllabus preview normally uses a fixed resource string; the stored body is used
			// only when no context or resources are available.
			if (mContext == null || mContext.getResources() == null) {
				msgBody = cursor.getString(mMsgBodyColumn);
			} else {
				msgBody = mContext.getResources().getString(
						R.string.syllabus_default_txt);
			}
			msgText.setText(msgBody);
			break;
		default:
			break;
		}

		// Only types 1, 2 and 3 show a date. Inbound messages (flag 1) use the receive time and
		// outbound ones use the sent time.
		if (msgType == 1
				|| msgType == 2
				|| msgType == 3) {
			int isInBound = cursor.getInt(mIsInBoundColumn);
			boolean inBound = (isInBound == 1 ? true : false);
			long dateTime;
			if (inBound) {
				dateTime = cursor.getLong(mRecieveTimeColumn);
			} else {
				dateTime = cursor.getLong(mSentTimeColumn);
			}

			String fullDateTime = DateUnit.getMMddFormat1(dateTime);
			String sDateTime = "";
			// The text before the first '-' is treated as a year. If it parses to 1971..9998, only
			// the part after that '-' is shown; for "2000-X", only "X" is displayed. Otherwise the
			// date is blanked.
			int index = fullDateTime.indexOf("-");
			if (index < 0) {// 日期格式异常
				dateText.setText("");
				LogUtils.e("###### strange datetime, sDateTime=" + fullDateTime);
			} else {
				sDateTime = fullDateTime.substring(0, index);
				if (isValid(sDateTime)) {// 年份合法，只显示年份之后的部分
					sDateTime = fullDateTime.substring(index + 1,
							fullDateTime.length());
					dateText.setText("" + sDateTime);
					dateText.setVisibility(View.VISIBLE);
				} else {// 年份非法
					dateText.setText("");
				}

			}
			LogUtils.e("buddid = " + buddyId + "  chattype = " + chattype
					+ "  msgBody = " + msgBody + " fullDateTime=" + fullDateTime+ " sDateTime=" + sDateTime + " long time=" + dateTime);
		} else {// 其他类型不显示日期
			dateText.setVisibility(View.GONE);
		}

		if (unreadcount <= 0) {
			mUnreadCountView.setVisibility(View.GONE);
			unread_iv.setVisibility(View.GONE);
		} else {
			// The badge appears only for types 9, 1, 2 and 3, and is capped at "99+", so a count
			// of 150 shows "99+".
			switch (msgType) {
			case 9:
			case 1:
			case 2:
			case 3:
				unread_iv.setVisibility(View.GONE);
				mUnreadCountView.setVisibility(View.VISIBLE);
				mUnreadCountView.setBackgroundResource(R.drawable.unread_bg1);
				if (unreadcount > 99) {
					mUnreadCountView.setText("99+");
				} else {
					mUnreadCountView.setText(String.valueOf(unreadcount));
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Returns true only for integers strictly between 1970 and 9999. Non-numeric text throws
	 * NumberFormatException, which is caught, printed and turned into false.
	 */
	private boolean isValid(String yearText) {
		boolean ret = false;
		try {
			int year = Integer.parseInt(yearText);
			if (year > 1970 && year < 9999) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

}
