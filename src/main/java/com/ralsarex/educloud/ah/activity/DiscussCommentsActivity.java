/*
 * Comment list for one discussion. getIntent packs the discussion and class ids, and onCreate
 * loads the first page. onUpdate dispatches on the result code: 5 is a fresh list, 6 is an older
 * page to append, and 7 is a finished send, after which the list is reloaded. Pull-up is enabled
 * only when the last page came back full. mSending blocks a second text or voice comment until
 * code 7 arrives.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.base.SchoolListActivity;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.Comment;
import com.ralsarex.educloud.ah.data.ListCommentResult;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.UIUtilities;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.ui.widget.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条讨论的评论：评论列表（25 条一页，下拉刷新、上拉更多），发文字评论或录音评论。
 */
public class DiscussCommentsActivity extends SchoolListActivity {

	private static final String EXTRAS_DISCUSS_ID = "extras_discuss_id";
	private static final String EXTRAS_CLAZZID = "extras_clazzid";
	private static final int PAGE_SIZE = 25;
	/** adddiscusscommentfile 的 type：录音 */
	private static final int TYPE_VOICE = 2;

	private long mDiscussId;
	private long mClazzId;
	private CommentAdapter mAdapter;
	private EditText mEdit;
	private DiscussVoiceButton mVoice;
	/**
	 * Set when a send starts and cleared only on result 7, whether it succeeded or failed.
	 */
	private boolean mSending;

	public static Intent getIntent(Context context, long discussId, long clazzId) {
		Intent intent = new Intent(context, DiscussCommentsActivity.class);
		intent.putExtra(EXTRAS_DISCUSS_ID, discussId);
		intent.putExtra(EXTRAS_CLAZZID, clazzId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discuss_comments);
		setTitleInfo(R.string.discuss_comments);
		hideRightView();
		mDiscussId = getIntent().getLongExtra(EXTRAS_DISCUSS_ID, 0);
		mClazzId = getIntent().getLongExtra(EXTRAS_CLAZZID, 0);
		mEdit = (EditText) findViewById(R.id.comment_edit);
		mVoice = new DiscussVoiceButton((Button) findViewById(R.id.comment_record), "comment_");
		mAdapter = new CommentAdapter();
		mList.setAdapter(mAdapter);
		// Starts with pull-down only; onUpdate enables pull-up once a full page arrives.
		mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mTaskManager.getDiscussComments(mDiscussId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for the next page, passing the id of the last loaded comment, or 0 when
				// nothing is loaded.
				mTaskManager.getDiscussCommentsMore(mDiscussId, mAdapter.getMinId());
			}
		});
		setEmpty(R.string.discuss_no_comment);
		findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		findViewById(R.id.comment_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				record();
			}
		});
		showProgressBar(true);
		mTaskManager.getDiscussComments(mDiscussId);
	}

	private void sendText() {
		String content = mEdit.getText().toString().trim();
		if (content.length() == 0) {
			UIUtilities.showToast(this, R.string.discuss_no_content);
			return;
		}
		// Empty text has already shown a toast; a tap while a send is pending is ignored without
		// notice.
		if (!mSending) {
			mSending = true;
			mTaskManager.addDiscussComment(mDiscussId, content, getUserName(), mClazzId, 0);
		}
	}

	/** 第一次点开始录音，再点停止并发出 */
	private void record() {
		// While a send is pending the record button does nothing, so a recording can neither start
		// nor stop.
		if (mSending) {
			return;
		}
		// The first tap starts recording and returns null, so nothing is sent. The second tap
		// returns the file, which is uploaded with type 2 and its file name.
		File voice = mVoice.toggle();
		if (voice != null) {
			mSending = true;
			mTaskManager.addDiscussCommentFile(mDiscussId, voice.getAbsolutePath(), getUserName(), mClazzId, 0,
					TYPE_VOICE, voice.getName());
		}
	}

	private String getUserName() {
		return mApp.getDefaultAccount().getUserName();
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		switch (what) {
		case 5:
		case 6:
			mList.onRefreshComplete();
			showProgressBar(false);
			if (!successed) {
				onRequestFail(data);
			} else {
				List<Comment> comments = ((ListCommentResult) data).getComments();
				// Code 6 appends an older page and code 5 replaces the list. Exactly 25 or more
				// items enable both pull directions; for example, a page of 12 means there are no
				// more pages, so pull-up is turned off.
				mAdapter.add(comments, what == 6);
				mList.setMode(comments.size() < PAGE_SIZE ? PullToRefreshBase.Mode.PULL_FROM_START
						: PullToRefreshBase.Mode.BOTH);
				showEmpty(mAdapter.isEmpty());
			}
			break;
		case 7:
			// Cleared before the success check so that a failed send can be retried.
			mSending = false;
			if (!successed) {
				onRequestFail(data);
			} else {
				mEdit.setText("");
				hideKeyboard(mEdit.getWindowToken());
				// Reloads from the first page so the new comment appears. The text box and
				// keyboard are also cleared after a voice comment.
				mTaskManager.getDiscussComments(mDiscussId);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the recorder before the activity is torn down, so it does not keep recording
		// afterwards.
		mVoice.stop();
		super.onDestroy();
	}

	private class CommentAdapter extends BaseAdapter {

		private List<Comment> mData = new ArrayList<Comment>();

		public void add(List<Comment> data, boolean append) {
			if (!append) {
				mData.clear();
			}
			mData.addAll(data);
			notifyDataSetChanged();
		}

		/**
		 * The id of the last comment in list order serves as the paging cursor for
		 * getDiscussCommentsMore; an empty list gives 0.
		 */
		public long getMinId() {
			return mData.isEmpty() ? 0 : mData.get(mData.size() - 1).getId();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Comment getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id; no comment id is used for rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DiscussCommentsActivity.this).inflate(
						R.layout.discuss_choose_item, parent, false);
			}
			Comment comment = getItem(position);
			ImageUtils.displayAvatar(comment.getUserImage(),
					(CircularImage) convertView.findViewById(R.id.avatar_image));
			((TextView) convertView.findViewById(R.id.name_text)).setText(comment.getUserName());
			((TextView) convertView.findViewById(R.id.date_text)).setText(comment.getCreatedAt());
			((TextView) convertView.findViewById(R.id.content_text)).setText(FaceUtils.replaceFaceSmall(
					DiscussCommentsActivity.this, comment.getContent()));
			return convertView;
		}
	}
}
