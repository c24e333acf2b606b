/*
 * Shows every post in one class's space by reusing the DynamicNoticeListActivity list with list
 * type 1 and its own broadcast actions. A conversation row opens it with only a buddy id, so
 * onCreate first derives the class id and name extras from it. After the parent has built the
 * screen, it sets the title and turns on the header row whose entries open the class notice and
 * discussion screens for the same class.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.parent.R;

/**
 * 班级空间：一个班的全部动态（getClassSpaceList type 1），由会话列表的班级空间一行（msg_type 10，
 * buddy_id = 班级 id * 100）打开。行的样子、点赞、评论、写动态都同班级公告页；上方一栏通往班级公告和班级讨论。
 */
public class DynamicListActivity extends DynamicNoticeListActivity {

	public static String DY_ID = "dy_id";
	/** 会话列表一行的 buddy_id */
	public static final String BUDDY_ID = "buddy_id";

	/** 会话列表的班级空间一行：buddy_id 是班级 id * 100 */
	public static Intent getIntent(Context context, String buddyId) {
		Intent in = new Intent(context, DynamicListActivity.class);
		in.putExtra(BUDDY_ID, buddyId);
		return in;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent in = getIntent();
		String buddyId = in.getStringExtra(BUDDY_ID);
		// The class extras are filled only when they are absent, so an intent that already carries
		// CLAZZ_ID is left as it is. Example: buddy id "1234500" gives class id 12345 by integer
		// division by 100. A non-numeric buddy id makes Long.parseLong throw.
		if (buddyId != null && !in.hasExtra(CLAZZ_ID)) {
			BaseApplication app = BaseApplication.getInstance();
			long clazzId = Long.parseLong(buddyId) / 100;
			ClazzWorkContactGroup group = app.getDataSource().getContactGroupById(
					app.getDefaultAccount().getLoginname(), clazzId);
			in.putExtra(CLAZZ_ID, clazzId);
			// A group missing from the local data source gives an empty title instead of null.
			in.putExtra(CLAZZ_NAME, group == null ? "" : group.group_name);
		}
		// The extras go onto the activity's own intent before super.onCreate, so every later
		// getIntent() read, here or in the parent, sees them.
		super.onCreate(savedInstanceState);
		final String classname = in.getStringExtra(CLAZZ_NAME);
		final long clazzId = in.getLongExtra(CLAZZ_ID, 0);
		((TextView) findViewById(R.id.title)).setText(classname);
		findViewById(R.id.space_entries).setVisibility(View.VISIBLE);
		findViewById(R.id.notice_entry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the notice list for the same class name and id that this screen shows.
				DynamicNoticeListActivity.startIntent(DynamicListActivity.this, classname, clazzId);
			}
		});
		findViewById(R.id.discuss_entry).setVisibility(View.VISIBLE);
		findViewById(R.id.discuss_entry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DiscussAreaActivity.intent(DynamicListActivity.this, classname, clazzId);
			}
		});
	}

	/**
	 * These four overrides are the only behaviour that differs from the notice list: the list
	 * type, the writer origin, the broadcast action listened for and the one sent.
	 */
	@Override
	protected int getListType() {
		return 1;
	}

	@Override
	protected int getWriterFrom() {
		return 1;
	}

	@Override
	protected String getReceiveAction() {
		return "com.ralsarex.educloud.notifly.dicdatachanged";
	}

	@Override
	protected String getSendAction() {
		return "com.ralsarex.educloud.notifly.dicdatachanged.notice";
	}
}
