/*
 * Shows one class's discussion posts in a pull-to-refresh list backed by a local store.
 * FirstLoadTask reads the store, shows what it has, then requests the first page over the network;
 * every reply comes back through onUpdate, keyed by a numeric code. A fetched page is written by
 * SaveTask, and only after a successful write does LoadTask reload the whole list from the store
 * into the adapter. Taps on a row record mDiscuss and atPosition, so the later praise, comment or
 * delete result patches that row. Voice posts are downloaded through FileHelper; mhandler then
 * plays them with SpeexPlayer while a Timer animates the row's icon.
 */
package com.ralsarex.educloud.ah.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gauss.speex.recorder.SpeexPlayer;
import com.ralsarex.educloud.ah.activity.base.SchoolListActivity;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.data.ListDiscussResult;
import com.ralsarex.educloud.ah.im.FileHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.AvatarUrlUtils;
import com.ralsarex.educloud.ah.utils.DateUtils;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.StringUtil;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.educloud.ah.widget.MyCommonDialog;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.ui.widget.PullToRefreshBase;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class DiscussAreaActivity extends SchoolListActivity {

	/**
	 * Static flag that onResume reads and then clears; when it is true, returning to this screen
	 * runs one pull-down refresh.
	 */
	public static boolean IS_FLASH = false;

	/**
	 * Intent extra keys, shared by intent() for writing and onCreate for reading.
	 */
	private static String CLAZZ_ID = "clazz_id";
	private static String CLAZZ_NAME = "clazz_name";
	private String classname;
	private long clazz_id;

	private DiscussListAdapter mAdapter;

	private LoadTask mLoadTask;
	private SaveTask mSaveTask;
	private FirstLoadTask mFirstLoadTask;
	private FileHelper fileHelper;
	private Discuss mDiscuss;
	/**
	 * Static adapter position of the last row a comment or praise tap came from. onCommentSucced
	 * and onPraiseSucced use it to find that row's view.
	 */
	private static int atPosition = 0;
	
	SpeexPlayer splayer = null;
	Timer mTimer = null;
	TimerTask mTimerTask = null;
	/**
	 * Animation frame counter, stepped through 0, 1, 2 by the timer task. It is not reset between
	 * plays, so a new clip starts from wherever the last one stopped.
	 */
	int index = 1;
	
	private String voicePath;
	
	private ImageView voiceImageView;

	private boolean canback = true;

	/**
	 * Starts this screen for one class. onCreate loads data only when these extras are present.
	 */
	public static void intent(Context context, String classname, long clazz_id) {
		Intent intent = new Intent(context, DiscussAreaActivity.class);
		intent.putExtra(CLAZZ_NAME, classname);
		intent.putExtra(CLAZZ_ID, clazz_id);
		L.d("DiscussAreaActivity", "classname = " + classname + " clazz id = "
				+ clazz_id);
		context.startActivity(intent);
	}
	
	private MyCommonDialog dialog;
	AudioAnimationHandler audioAnimationHandler = null;
	/**
	 * Built with the no-argument Handler constructor while the activity is created, so its
	 * messages are handled on the main thread. That is where starting playback and touching the
	 * row's ImageView takes place.
	 */
	public Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Message 3 arrives through fileHelper, which was built with this handler.
				// voicePath must already hold the target path.
				case 3 :
					// voice file downloaded, start playback
					try{
					// Ends the previous clip so that only one plays at a time.
					if (splayer != null) splayer.endPlay();
					splayer = new SpeexPlayer(voicePath);
					splayer.startPlay();
					// The argument 1 makes AudioAnimationHandler use the incoming-side frames.
					playAudioAnimation(voiceImageView, 1);
					}catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				default :
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Animates imageView while splayer plays. The old timer is stopped, and the old handler is
	 * sent 3 so the previous row falls back to its resting frame. A new handler bound to this row
	 * is created, and a task runs every 500 ms. While the player is alive, the task advances
	 * index; from 1 the frames go 2, 0, 1, 2 and so on.
	 */
	private void playAudioAnimation(ImageView imageView, int inOrOut)
	{
		stopTimer();
		// The task captures this local reference, so it cancels its own timer even after mTimer
		// has been replaced or set to null.
		final Timer timer = mTimer = new Timer();
		if (audioAnimationHandler != null)
		{
			Message msg = new Message();
			msg.what = 3;
			audioAnimationHandler.sendMessage(msg);
		}
		
		audioAnimationHandler = new AudioAnimationHandler(imageView, inOrOut);
		mTimerTask = new TimerTask()
		{
			public boolean hasPlayed = false;
			@Override
			public void run()
			{
				// splayer is read on every tick, so the task follows whatever player the field
				// holds at that moment.
				if (splayer.isAlive()){
					hasPlayed = true;
					index = (index + 1) % 3;
					Message msg = new Message();
					msg.what = index;
					audioAnimationHandler.sendMessage(msg);
				}
				else {
					Message msg = new Message();
					msg.what = 3;
					audioAnimationHandler.sendMessage(msg);
					// Sends the resting frame on every tick until playback has been seen alive at
					// least once. Only then does it cancel the timer, so a player that is not yet
					// running on the first tick does not end the animation.
					if (hasPlayed) timer.cancel();
				}
			}
		};
		mTimer.schedule(mTimerTask, 0L, 500L);
	}
	
	/**
	 * Cancels and clears both the timer and its task; fields that are already null are skipped.
	 */
	private void stopTimer()
	{
		if (null != mTimer)
		{
			mTimer.cancel();
			mTimer = null;
		}
		if (null != mTimerTask)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * Turns frame codes into drawables. Code 0 shows frame 1, code 1 shows frame 2, and code 2 or
	 * any other code shows the resting frame 3. It is created in playAudioAnimation on the main
	 * thread, so messages the timer thread sends are drawn on the main thread.
	 */
	class AudioAnimationHandler extends Handler
	{
		ImageView imageView;
		private boolean isLeft;

		public AudioAnimationHandler(ImageView imageView, int inOrOut)
		{
			this.imageView = imageView;
			this.isLeft = (inOrOut == 1);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The incoming resting frame, used by both case 2 and default.
			int flag = R.drawable.chat_in_voice_playing_f3;
			// A handler built for a missing view only logs and draws nothing.
			if (null == imageView)
			{
				LogUtils.e("DiscussAreaActivity, imageView is null!!!");
				return;
			}
			try
			{

				switch (msg.what)
				{
					case 0 :

						imageView
								.setImageResource(isLeft
										? R.drawable.chat_in_voice_playing_f1
										: R.drawable.chat_out_voice_playing_f1);
						break;
					case 1 :
						imageView
								.setImageResource(isLeft
										? R.drawable.chat_in_voice_playing_f2
										: R.drawable.chat_out_voice_playing_f2);
						break;
					case 2 :

						imageView
								.setImageResource(isLeft
										? flag
										: R.drawable.chat_out_voice_playing_f3);
						break;

					default :
						imageView
								.setImageResource(isLeft
										? flag
										: R.drawable.chat_out_voice_playing_f3);
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The order matters here: the layout must be set before mList is used, and fileHelper must
	 * exist before any voice row can be tapped. When extras are present, a missing id reads as 0
	 * from getLong.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discuss_area);
		// mOnClick is a field initializer, so it already exists when onCreate runs.
		onMoreView(mOnClick);
		fileHelper = new FileHelper(mhandler);
		if (getIntent().getExtras() != null) {
			mList.setDivider(null);
			clazz_id = getIntent().getExtras().getLong(CLAZZ_ID);
			classname = getIntent().getExtras().getString(CLAZZ_NAME);
			setTitleInfo(classname);
			init();
			firstLoad();
		}
	}

	/**
	 * Opens the compose screen for this class, passing null and 0L for its other arguments.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(WriteDiscussActivity.getIntent(
					DiscussAreaActivity.this, null, 0L, clazz_id));
		}
	};

	@Override
	protected void onResume() {
		if (IS_FLASH) {
			mList.setRefreshing();
			IS_FLASH = false;
		}
		super.onResume();
	}

	/**
	 * Stops the task manager's requests and cancels any pending save before finishing. Exceptions
	 * are only printed, so finish() is still reached.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (mTaskManager != null) {
				mTaskManager.stopAll();
			} else {
				LogUtils.i("---> DiscussAreaActivity, onBackPressed, mTaskManager is null");
			}
			if (mSaveTask != null) {
				mSaveTask.cancel(true);
				LogUtils.i("---> DiscussAreaActivity, onBackPressed, iscanced="
						+ mSaveTask.isCancelled());
			} else {
				LogUtils.i("---> DiscussAreaActivity, onBackPressed, mSaveTask is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Stopping fileHelper prevents a finished download from posting message 3 after destroy. The
	 * animation timer and the player are then ended as well.
	 */
	@Override
	protected void onDestroy() {
		if (fileHelper != null) {
			LogUtils.i("DiscussAreaActivtiy, fileHelper is not null, need to stop!");
			fileHelper.stopALl();
		} else {
			LogUtils.i("DiscussAreaActivtiy, fileHelper is null, no need to stop!");
		}
		stopTimer();
		if (splayer != null) splayer.endPlay();
		super.onDestroy();
	}

	private void init() {
		if (leftView != null) {
			leftView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
		}
		mList.setOnRefreshListener(mPullRefreshListener);
		mAdapter = new DiscussListAdapter(this);
		mList.setAdapter(mAdapter);
		setEmpty(R.string.no_discuss);
	}

	/**
	 * Pulling down reloads the newest page. Pulling up asks for older posts, using the id of the
	 * last row as the cursor.
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> mPullRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			syncFromNetwork();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			syncMoreFromNetwork();
		}
	};

	private void onClassChanged() {
		mAdapter.clear();
		firstLoad();
	}

	/**
	 * Dispatches replies by code: 1 is the first page, 2 is an older page, 15 is a delete, 7 is a
	 * comment and 18 is a praise. Every failure goes to onRequestFail, and any other code is
	 * ignored.
	 */
	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		switch (what) {
		case 1:
			onSyncEnd();
			if (!successed) {
				L.e(this, "onRequestFail");
				onRequestFail(data);
			} else {
				onSyncSucced(data);
			}
			break;
		case 2:
			mList.onRefreshComplete();
			if (!successed) {
				L.e(this, "onRequestMoreFail");
				onRequestFail(data);
			} else {
				onSyncMoreSucced(data);
			}
			break;
		case 15:
			mProgressBar.setVisibility(View.GONE);
			if (!successed) {
				L.e(this, "onRequestMoreFail");
				onRequestFail(data);
			} else {
				// Removes the row from the adapter's list through List.remove, which matches with
				// equals. The local store is not changed in this method.
				mAdapter.deleteItem(mDiscuss);
			}
			break;
		case 7:
			if (!successed) {
				onRequestFail(data);
			} else {
				onCommentSucced();
			}
			break;
		case 18:
			mProgressBar.setVisibility(View.GONE);
			if (!successed) {
				L.e(this, "onRequestMoreFail");
				onRequestFail(data);
			} else {
				onPraiseSucced(data);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The reply arrives in onUpdate as code 15, which hides the progress bar again.
	 */
	private void deleteDiscuss(Discuss dis) {
		mProgressBar.setVisibility(View.VISIBLE);
		mTaskManager.deleteDiscuss(dis.getId());
	}

	/**
	 * Cancels a first load that is still running, so only the newest one can fill the adapter.
	 */
	private void firstLoad() {
		L.d(this, "firstLoad");
		if (mFirstLoadTask != null
				&& mFirstLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFirstLoadTask.cancel(true);
		}
		mFirstLoadTask = new FirstLoadTask();
		mFirstLoadTask.execute();
	}

	/**
	 * Returns true when a network request was started. FirstLoadTask then leaves the empty state
	 * to the reply instead of showing it early.
	 */
	private boolean syncIfNeeded() {
		boolean synced = false;
		if (isNetworkAvailable() && shouldSync()) {
			syncFromNetwork();
			synced = true;
		}
		return synced;
	}

	/**
	 * Always true, so whether a sync happens depends only on network availability.
	 */
	private boolean shouldSync() {
		return true;
	}

	/**
	 * Callers pass 0 to praise and -1 to withdraw a praise; the reply arrives as code 18.
	 */
	private void praiseDiscuss(String discussid, int type) {
		mProgressBar.setVisibility(View.VISIBLE);
		mTaskManager.praiseDiscuss(discussid, type);
	}

	private void syncFromNetwork() {
		L.d(this, "syncFromNetwork");
		showProgressIfNeed();
		getTaskManager().getDiscusses(clazz_id);
	}

	/**
	 * Hides the list only when it has no rows, so a pull-to-refresh over existing posts keeps them
	 * visible.
	 */
	private void showProgressIfNeed() {
		if (mAdapter.isEmpty()) {
			mProgressBar.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.GONE);
			mList.setVisibility(View.GONE);
		}
	}

	private void onSyncEnd() {
		if (mList.getVisibility() != View.VISIBLE) {
			mList.setVisibility(View.VISIBLE);
		}
		mList.onRefreshComplete();
		if (mProgressBar.getVisibility() != View.GONE) {
			mProgressBar.setVisibility(View.GONE);
		}
		if (mList.getVisibility() != View.VISIBLE) {
			mList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A count of exactly 25 enables pull-up paging with mode BOTH; a count of 10, for example,
	 * leaves the mode unchanged. The first page is saved with append false.
	 */
	private void onSyncSucced(BaseData data) {
		L.d(this, "onSyncSucced");
		ListDiscussResult result = (ListDiscussResult) data;
		if (result.getDiscusses() != null) {
			if (result.getCount() == 25)
				mList.setMode(PullToRefreshBase.Mode.BOTH);
			saveToLocal(result.getDiscusses(), false);
		}
	}

	private void onCommentSucced() {
		// Changes the count on the Discuss object the adapter held when the row was tapped, so the
		// row shows the new value when it is next bound.
		mDiscuss.setCommentCount(mDiscuss.getCommentCount() + 1);
		int visiblePosition = mList.getRefreshableView()
				.getFirstVisiblePosition();
		L.w("onPraiseSucced", "atPosition = " + atPosition + " visiblePosition= "
				+ visiblePosition);
		// Maps the saved list position to a child of the visible rows: position minus the first
		// visible position, plus one. For example, atPosition 5 with first visible 3 gives child 3.
		// getChildAt returns null when that index is out of range.
		View view = mList.getRefreshableView().getChildAt(
				atPosition - visiblePosition + 1);
		// row scrolled out of sight; it shows the new count when rebound
		if (view == null) {
			return;
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.commentText.setText(getString(R.string.comment_format,
				mDiscuss.getCommentCount()));
	}

	/**
	 * Flips the praise state and adjusts the count. For example, ispraise 0 with count 4 becomes
	 * ispraise 1 with count 5, and the reverse subtracts one.
	 */
	private void onPraiseSucced(BaseData data) {
		L.d(this, "onSyncSucced");
		if (mDiscuss.getIspraise() == 0) {
			mDiscuss.setPraiseCount(mDiscuss.getPraiseCount() + 1);
			mDiscuss.setIspraise(1);
		} else {
			mDiscuss.setPraiseCount(mDiscuss.getPraiseCount() - 1);
			mDiscuss.setIspraise(0);
		}
		int visiblePosition = mList.getRefreshableView()
				.getFirstVisiblePosition();
		L.w("onPraiseSucced", "atPosition = " + atPosition + " visiblePosition= "
				+ visiblePosition);
		// Same child lookup as in onCommentSucced: atPosition 5 with first visible 3 gives child 3,
		// and null if that row is not on screen.
		View view = mList.getRefreshableView().getChildAt(
				atPosition - visiblePosition + 1);
		// row scrolled out of sight; it shows the new state when rebound
		if (view == null) {
			return;
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		if (mDiscuss.getIspraise() == 1) {
			holder.praiseImage.setImageResource(R.drawable.praise_press);
		} else {
			holder.praiseImage.setImageResource(R.drawable.praise_normal);
		}
		holder.praiseText.setText(getString(R.string.praise_format,
				mDiscuss.getPraiseCount()));
	}

	/**
	 * getMinId returns 0 when the list is empty.
	 */
	private void syncMoreFromNetwork() {
		L.d(this, "syncFromNetwork");
		getTaskManager().getDiscussesMore(clazz_id, mAdapter.getMinId());
	}

	/**
	 * A page with fewer than 25 posts is treated as the last one, so pull-up is turned off; a
	 * count of 12 or 0 does this. Non-empty pages are saved with append true.
	 */
	private void onSyncMoreSucced(BaseData data) {
		L.d(this, "onSyncMoreSucced");
		ListDiscussResult result = (ListDiscussResult) data;
		if (result.getCount() > 0 && result.getDiscusses() != null) {
			saveToLocal(result.getDiscusses(), true);
		}
		if (result.getCount() < 25) {
			mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * Cancels an unfinished save before starting the new one. On success the task reloads the full
	 * list from the store, so new rows reach the adapter only through loadFromLocal.
	 */
	private void saveToLocal(List<Discuss> data, boolean append) {
		L.d(this, "saveToLocal");
		if (mSaveTask != null
				&& mSaveTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSaveTask.cancel(true);
		}
		mSaveTask = new SaveTask(data, append);
		mSaveTask.execute();
		LogUtils.i("---> mSaveTask iscancled=" + mSaveTask.isCancelled());
	}

	/**
	 * Cancels a reload that is still running, so a stale result is dropped by the isCancelled
	 * check.
	 */
	private void loadFromLocal() {
		L.d(this, "loadFromLocal");
		if (mLoadTask != null
				&& mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadTask.cancel(true);
		}
		mLoadTask = new LoadTask();
		mLoadTask.execute();
	}

	/**
	 * Holds the displayed posts. Its contents are replaced only by LoadTask, FirstLoadTask, clear
	 * and deleteItem.
	 */
	private class DiscussListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mLayoutInflater;

		private List<Discuss> mData = new ArrayList<Discuss>();

		public DiscussListAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Replaces the whole list. Paging is merged in the local store, and the full list is
		 * reloaded from there.
		 */
		public void replace(List<Discuss> data) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
			notifyDataSetChanged();
		}

		public void deleteItem(Discuss dis) {
			mData.remove(dis);
			notifyDataSetChanged();
		}

		/**
		 * Id of the last row, used as the paging cursor by syncMoreFromNetwork; 0 when the list is
		 * empty.
		 */
		public long getMinId() {
			return mData.size() > 0 ? getItem(getCount() - 1).getId() : 0;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Discuss getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are recycled, so each bind sets every text, image, visibility, layout and
		 * listener again. Otherwise a reused view would keep the previous post's state.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.discuss_list_item, parent, false);

				holder = new ViewHolder();
				holder.avatarView = (CircularImage) convertView
						.findViewById(R.id.avatar_image);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name_text);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.date_text);
				holder.contentTextView = (TextView) convertView
						.findViewById(R.id.content_text);
				holder.contentImageView = (ImageView) convertView
						.findViewById(R.id.content_image);
				// Saves the layout params the view had when inflated, so image rows can restore
				// them after a voice row replaced them.
				holder.imageParams = holder.contentImageView.getLayoutParams();
				holder.commentText = (TextView) convertView
						.findViewById(R.id.comment_text);
				holder.praiseText = (TextView) convertView
						.findViewById(R.id.praise_text);
				holder.commentImage = (ImageView) convertView
						.findViewById(R.id.comment_image);
				holder.praiseImage = (ImageView) convertView
						.findViewById(R.id.praise_image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Discuss item = getItem(position);
			// Any exception from avatar loading is ignored, so one bad avatar does not stop the
			// row from binding.
			try{
			ImageUtils.displayAvatar(
					AvatarUrlUtils.getSmallAvatarUrl(item.getUserId()),
					holder.avatarView);
			}catch (Exception e){}
			// Wrap-content params, used as the voice bubble's size.
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.nameView.setText(item.getUserName());
			holder.dateView.setText(DateUtils
					.getRelativeDate(item.getCreatedAt()));
			holder.contentTextView.setText(FaceUtils.replaceFace(mContext,
					item.getContent()));
			holder.commentText.setText(getString(R.string.comment_format,
					item.getCommentCount()));
			holder.praiseText.setText(getString(R.string.praise_format,
					item.getPraiseCount()));
			if (item.getIspraise() == 1) {
				holder.praiseImage.setImageResource(R.drawable.praise_press);
			} else {
				holder.praiseImage.setImageResource(R.drawable.praise_normal);
			}
			// Reset on every bind because voice rows hide the text.
			holder.contentTextView.setVisibility(View.VISIBLE);

			final String imageUrl = item.getImageUrl();
			final String voiceUrl = item.getVoiceUrl();

			// When a post has both a picture and a voice URL, the picture is shown and the voice
			// is ignored.
			if (!StringUtil.isNullOrEmpty(imageUrl)) {
				holder.contentImageView.setVisibility(View.VISIBLE);
				// a row view that showed a voice comes back to the picture's own size, unbubbled
				holder.contentImageView.setLayoutParams(holder.imageParams);
				holder.contentImageView.setBackgroundResource(0);
				L.e("DiscussAreaActivity", "imageUrl = " + imageUrl);
				ImageUtils.displayWebImage(imageUrl, holder.contentImageView);
				holder.contentImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						viewBigImage(imageUrl);
					}
				});
			} else if (!StringUtil.isNullOrEmpty(voiceUrl)) {
				holder.contentTextView.setVisibility(View.GONE);
				holder.contentImageView.setVisibility(View.VISIBLE);
				holder.contentImageView.setLayoutParams(params);
				holder.contentImageView
						.setBackgroundResource(R.drawable.chat_voice_playing_bg);
				holder.contentImageView
						.setImageResource(R.drawable.chat_in_voice_playing_f3);
				// A final copy, so the click listener can reach this row's image view.
				final ViewHolder voiceHolder = holder;
				holder.contentImageView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
							// download the voice file; playback starts from mhandler
							new Thread() {
								// Runs on a new thread, so decoding the URL, building the file
								// name and calling down_file all happen off the main thread.
								public void run() {
									LogUtils.e("=======TYPE_OUT_AUDIO======voideName==============："
											+ voiceUrl);
									String fileURL = URLDecoder
											.decode(voiceUrl);
									L.i("***********download_fileurl**************",
											"" + fileURL);
									// The file name is the text after the last slash; a decoded
									// path ending "/a/clip" gives "clip".
									String name = fileURL
											.substring(fileURL.lastIndexOf("/") + 1);
									LogUtils.e("=======TYPE_OUT_AUDIO======voideName==============："
											+ name);
									LogUtils.e("=======getWorkspaceVoide=============："
											+ mApp.getWorkspaceVoice()
													.getAbsolutePath());
									// Set before the download starts, so the handler's message 3
									// plays this file on this row. Only the most recent tap's is kept.
									voicePath = mApp.getWorkspaceVoice().getAbsolutePath()+ "/"+ name;
									voiceImageView = voiceHolder.contentImageView;
									fileHelper.down_file(fileURL, mApp
											.getWorkspaceVoice()
											.getAbsolutePath(), name);
								}
							}.start();

						}
					});
			}else {
				// Posts with neither a picture nor a voice hide the media view.
				holder.contentImageView.setVisibility(View.GONE); 
			}

			// Opens the comment list for this post. The comment count is updated afterwards by
			// onUpdate code 7.
			holder.commentText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mDiscuss and atPosition record which row the later onUpdate result applies
					// to.
					mDiscuss = item;
					atPosition = position;
					startActivity(DiscussCommentsActivity.getIntent(DiscussAreaActivity.this,
									item.getId(), clazz_id));
				}
			});
			holder.commentImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDiscuss = item;
					atPosition = position;
					startActivity(DiscussCommentsActivity.getIntent(DiscussAreaActivity.this,
									item.getId(), clazz_id));
				}
			});

			// The praise text and praise image have the same handler: praise when not yet praised,
			// withdraw otherwise.
			holder.praiseText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDiscuss = item;
					atPosition = position;
					if (mDiscuss.getIspraise() == 0) {
						praiseDiscuss(String.valueOf(mDiscuss.getId()), 0);
					} else {
						praiseDiscuss(String.valueOf(mDiscuss.getId()), -1);
					}
				}
			});
			holder.praiseImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDiscuss = item;
					atPosition = position;
					if (mDiscuss.getIspraise() == 0) {
						praiseDiscuss(String.valueOf(mDiscuss.getId()), 0);
					} else {
						praiseDiscuss(String.valueOf(mDiscuss.getId()), -1);
					}
				}
			});
			
			// Opens the detail screen, passing both the post object and its id.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDiscuss = item;
					atPosition = position;
					startActivity(DiscussDetailActivity.getIntent(DiscussAreaActivity.this,
									item, item.getId(), clazz_id));
				}
			});

			// atPosition is not set here, since a delete removes the row by object. Returning true
			// consumes the long press, so the row's click does not also fire.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					mDiscuss = item;
					dialog = new MyCommonDialog(DiscussAreaActivity.this, "提示",
							"你确定要删除这条讨论吗?","取消","删除");
					dialog.setOkListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							deleteDiscuss(mDiscuss);
							dialog.dismiss();
						}
					});
					dialog.setCancelListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (dialog.isShowing()) dialog.dismiss();
						}
						
					});
					dialog.show();
					return true;
				}
			});
			return convertView;
		}

		/**
		 * Opens the picture full size from its URL.
		 */
		private void viewBigImage(String url) {
			mContext.startActivity(BigImageActivity.getViewIntent(mContext,
					Uri.parse(url)));
		}
	}

	/**
	 * The views of one row, cached in the row's tag so each bind avoids findViewById.
	 */
	private class ViewHolder {
		CircularImage avatarView;
		TextView nameView;
		TextView dateView;
		TextView contentTextView;
		ImageView contentImageView;
		ViewGroup.LayoutParams imageParams;
		TextView commentText;
		TextView praiseText;
		ImageView commentImage;
		ImageView praiseImage;
	}

	/**
	 * Writes a fetched page to the store under the current login name and class. When append is
	 * false it is the first page; when true it is an older page. Only a true result triggers
	 * loadFromLocal.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Boolean> {

		private List<Discuss> mData;
		private boolean mAppend;

		public SaveTask(List<Discuss> data, boolean append) {
			mData = data;
			mAppend = append;
			canback = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return getDataSource().insertDiscusses(
					mApp.getDefaultAccount().getLoginname(), clazz_id, mData,
					mAppend);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				loadFromLocal();
			}
		}
	}

	/**
	 * Reloads the whole stored list. A cancelled run never touches the adapter, which stops an
	 * older reload from overwriting a newer one.
	 */
	private class LoadTask extends AsyncTask<Void, Void, List<Discuss>> {

		@Override
		protected List<Discuss> doInBackground(Void... params) {
			return getDataSource().getDiscusses(
					mApp.getDefaultAccount().getLoginname(), clazz_id);
		}

		@Override
		protected void onPostExecute(List<Discuss> result) {
			if (!isCancelled()) {
				mAdapter.replace(result);
				showEmpty(mAdapter.isEmpty());
			}
		}
	}

	/**
	 * Shows the stored posts behind a progress bar, then calls syncIfNeeded. The empty view is
	 * shown only when no network request was started.
	 */
	private class FirstLoadTask extends AsyncTask<Void, Void, List<Discuss>> {

		@Override
		protected List<Discuss> doInBackground(Void... params) {
			return getDataSource().getDiscusses(
					mApp.getDefaultAccount().getLoginname(), clazz_id);
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(List<Discuss> result) {
			if (!isCancelled()) {
				mList.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mAdapter.replace(result);
				if (!syncIfNeeded()) {
					showEmpty(mAdapter.isEmpty());
				}
			}
		}
	}

}
