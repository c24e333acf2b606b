/*
 * Shows one class discussion post and, under it, a tab list of either its comments or its
 * forwards. It also lets the user like the post and play its voice attachment. onCreate reads the
 * post, its id and class id from the intent, then either requests fresh details or draws the
 * passed post at once. Each network result comes back through onUpdate, keyed by an int code, and
 * is routed to one handler. A detail result redraws the header via setupViews, which then requests
 * comments. Voice clips are downloaded by FileHelper, which reports to mhandler, and a
 * Timer-driven handler swaps the play-button frames while SpeexPlayer runs.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.ralsarex.educloud.ah.data.Comment;
import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.data.Forward;
import com.ralsarex.educloud.ah.data.ListCommentResult;
import com.ralsarex.educloud.ah.data.ListForwardResult;
import com.ralsarex.educloud.ah.im.FileHelper;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.network.GetDiscussCommentsTask;
import com.ralsarex.educloud.ah.task.network.GetDiscussDetailTask;
import com.ralsarex.educloud.ah.task.network.GetDiscussForwardsTask;
import com.ralsarex.educloud.ah.utils.AvatarUrlUtils;
import com.ralsarex.educloud.ah.utils.AvatarUtil;
import com.ralsarex.educloud.ah.utils.DateUtils;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.widget.CircularImage;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.ui.widget.PullToRefreshBase;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Comment and forward rows share one ListView and one ChooseAdapter; showingComments records which
 * tab owns the list.
 */
public class DiscussDetailActivity extends SchoolListActivity {
    private static final String EXTRAS_DISCUSS = "extras_discuss";

    private static final String EXTRAS_DISCUSS_ID = "extras_discuss_id";

    private static final String EXTRAS_AVATAR_INDEX = "extras_avatar_index";
    private static final String EXTRAS_CLAZZID = "extras_clazzid";
    private View mProgressBar;

    private ImageView mPraiseImage;

    private ImageView mCommentImage;

    private View mDiscussView;

    private CircularImage mAvatarView;

    private TextView mNameView;

    private TextView mDateView;

    private TextView mContentView;

    private ImageView mContentImage;

    private TextView mPraiseBtn;

    private TextView mCommentBtn;

    private TextView mCommentChoose;

    private Discuss mDiscuss;

    private long mDiscussId;

    /**
     * Index into AvatarUtil.discussavatars; it comes from the intent and defaults to 0.
     */
    private int avatarindex;

    /**
     * Starts true, so the comment tab is active and its label is styled as selected when
     * setChooseView first runs in onCreate.
     */
    private boolean showingComments = true;

    /**
     * Cache of the last loaded comments; switching back to the comment tab reuses it instead of
     * refetching when it is non-empty.
     */
    private List<Comment> commentList = new ArrayList<Comment>();

    private List<Forward> forwardList = new ArrayList<Forward>();

    private ChooseAdapter mChooseAdapter;

    /**
     * Opens WriteDiscussActivity with no discuss and an id of 0 for this class, unlike
     * sendToForwardActivity, which passes the current post.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivity(WriteDiscussActivity.getIntent(
                    DiscussDetailActivity.this, null, 0, clazz_id));
        }
    };

    private long clazz_id;

    /**
     * Small cast helpers over findViewById; the one-argument forms search the activity layout, the
     * two-argument forms search the given view.
     */
    private TextView textView(View view, int id) {
        return (TextView)view.findViewById(id);
    }

    private ImageView imageView(View view, int id) {
        return (ImageView)view.findViewById(id);
    }

    private TextView textView(int id) {
        return (TextView)findViewById(id);
    }

    private ImageView imageView(int id) {
        return (ImageView)findViewById(id);
    }

    /**
     * Leaves EXTRAS_AVATAR_INDEX unset, so onCreate falls back to avatar index 0.
     */
    public static Intent getIntent(Context from, Discuss discuss,
            long discussId, long clazz_id) {
        Intent intent = new Intent(from, DiscussDetailActivity.class);
        intent.putExtra(EXTRAS_DISCUSS, discuss);
        intent.putExtra(EXTRAS_DISCUSS_ID, discussId);
        intent.putExtra(EXTRAS_CLAZZID, clazz_id);
        return intent;
    }

    /**
     * The avatarindex must be a valid index into AvatarUtil.discussavatars, because onCreate uses
     * it directly as an array index.
     */
    public static Intent getIntent(Context from, Discuss discuss,
            long discussId, int avatarindex, long clazz_id) {
        Intent intent = new Intent(from, DiscussDetailActivity.class);
        intent.putExtra(EXTRAS_DISCUSS, discuss);
        intent.putExtra(EXTRAS_DISCUSS_ID, discussId);
        intent.putExtra(EXTRAS_AVATAR_INDEX, avatarindex);
        intent.putExtra(EXTRAS_CLAZZID, clazz_id);
        return intent;
    }

    /**
     * Player for the clip currently playing; mhandler ends it before starting a new one, and
     * onDestroy ends it.
     */
    SpeexPlayer splayer = null;

    Timer mTimer = null;

    TimerTask mTimerTask = null;

    /**
     * Frame counter shared by every playback run and never reset, so a new run continues the cycle
     * where the last one stopped.
     */
    int index = 1;

    AudioAnimationHandler audioAnimationHandler = null;

    /**
     * 根据标志（inOrOut）控制对应的语音播放按钮动画
     */
    private void playAudioAnimation(ImageView imageView, int inOrOut) {
        // Cancels any earlier animation timer first, so only one task drives frames at a time.
        stopTimer();
        // The local copy lets the task cancel its own Timer even after mTimer has been replaced by
        // a later call.
        final Timer timer = mTimer = new Timer();
        // Sending 3 to the old handler hits its default case and restores the resting frame on the
        // previous button before the new handler replaces it.
        if (audioAnimationHandler != null) {
            Message msg = new Message();
            msg.what = 3;
            audioAnimationHandler.sendMessage(msg);
        }
        audioAnimationHandler = new AudioAnimationHandler(imageView, inOrOut);
        mTimerTask = new TimerTask() {

            // Stays false until the player is seen alive, so ticks that come before playback
            // begins only reset the frame and do not stop the timer.
            public boolean hasPlayed = false;

            @Override
            public void run() {
                if (splayer.isAlive()) {
                    hasPlayed = true;
                    // Cycles 0, 1, 2. Starting from index 1 the ticks send 2, 0, 1, 2 and so on,
                    // one frame every 500 ms.
                    index = (index + 1) % 3;
                    Message msg = new Message();
                    msg.what = index;
                    audioAnimationHandler.sendMessage(msg);

                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    audioAnimationHandler.sendMessage(msg);

                    // Once playback has been seen and has ended, the timer stops after putting
                    // back the resting frame.
                    if (hasPlayed) {
                        timer.cancel();
                    }
                }
            }
        };
        // Runs on the Timer's own thread; frame changes reach the view only through
        // audioAnimationHandler.sendMessage, which delivers them on the thread that created that
        // handler.
        mTimer.schedule(mTimerTask, 0, 500);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Maps message codes to play-button frames: 0, 1 and 2 are the three animation frames, and any
     * other code, such as 3, shows the resting third frame.
     */
    class AudioAnimationHandler extends Handler {

        ImageView imageView;

        private boolean isLeft;

        public AudioAnimationHandler(ImageView imageView, int inOrOut) {
            this.imageView = imageView;
            // The flag only picks the in or out drawable set; this screen always passes 1.
            isLeft = inOrOut == 1;// 1为左否则为右
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (imageView == null) {
                LogUtils.d("DiscussDetailActivity, imagview is null!!");
                return;
            }
            switch (msg.what) {
                case 0:
                    imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f1
                            : R.drawable.chat_out_voice_playing_f1);
                    break;
                case 1:
                    imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f2
                            : R.drawable.chat_out_voice_playing_f2);
                    break;
                case 2:
                    imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f3
                            : R.drawable.chat_out_voice_playing_f3);
                    break;
                default:
                    imageView.setImageResource(isLeft ? R.drawable.chat_in_voice_playing_f3
                            : R.drawable.chat_out_voice_playing_f3);
                    break;
            }
        }
    }

    /**
     * FileHelper is built with this handler in onCreate, so its messages arrive here on the main
     * thread. On what == 3 it plays the file at voicePath and animates voiceImageView with the "in"
     * frames.
     */
    public Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    try {
                        // Ends the previous clip so two players never run at once.
                        if (splayer != null) splayer.endPlay();
                        splayer = new SpeexPlayer(voicePath);
                        splayer.startPlay();
                        // 播放动画
                        playAudioAnimation(voiceImageView, 1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void setChooseView() {
        // While the comment tab is active, its label is highlighted and not clickable, so a second
        // tap cannot reload it. Otherwise the label is gray and clickable.
        if (showingComments) {
            mCommentChoose.setClickable(false);
            mCommentChoose.setTextColor(Color.rgb(8, 78, 174));
        } else {
            mCommentChoose.setClickable(true);
            mCommentChoose.setTextColor(Color.GRAY);
        }
    }

    private FileHelper fileHelper;

    private String voicePath;

    private ImageView voiceImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discuss_detail);
        setTitleInfo(R.string.discuss_detail);
        onMoreView(mOnClick);
        // Created before any voice click can call down_file, so download results always have a
        // handler to reach.
        fileHelper = new FileHelper(mhandler);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no post or id to show, so the screen closes.
        if (extras == null) {
            L.e(this, "extras is null");
            finish();
        } else {
            mList.setOnRefreshListener(mOnRefreshListener);
            // Only pull-from-start is enabled, so onPullUpToRefresh is never triggered.
            mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mList.setDivider(null);
            mChooseAdapter = new ChooseAdapter();
            mList.setAdapter(mChooseAdapter);
            mDiscuss = (Discuss)extras.getSerializable(EXTRAS_DISCUSS);
            mDiscussId = extras.getLong(EXTRAS_DISCUSS_ID);
            clazz_id = extras.getLong(EXTRAS_CLAZZID);
            mProgressBar = findViewById(R.id.progress_container);
            mPraiseImage = (ImageView)findViewById(R.id.praise_image);
            mCommentImage = (ImageView)findViewById(R.id.comment_image);
            mDiscussView = findViewById(R.id.discuss_layout);
            mAvatarView = (CircularImage)findViewById(R.id.avatar_image);
            mNameView = textView(R.id.name_text);
            mDateView = textView(R.id.date_text);
            mContentView = textView(R.id.content_text);
            mContentImage = imageView(R.id.content_image);
            mCommentChoose = (TextView)findViewById(R.id.dis_pl);
            setChooseView();
            mPraiseBtn = (TextView)findViewById(R.id.praise_btn);
            mCommentBtn = (TextView)findViewById(R.id.comment_btn);
            mCommentChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showingComments = true;
                    mChooseAdapter.clear();
                    setChooseView();
                    // An empty cache means comments were never loaded or none came back, so it
                    // asks the server again; otherwise it redraws from memory without a request.
                    if (commentList.size() < 1) {
                        getChooseViewList();
                    } else {
                        mChooseAdapter.add(commentList, false);
                    }
                }
            });
            mPraiseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getIspraise() of 0 means not yet liked, so type 0 adds a like; any other
                    // value sends -1 to remove it.
                    if (mDiscuss.getIspraise() == 0) {
                        praiseDiscuss(String.valueOf(mDiscuss.getId()), 0);
                    } else {
                        praiseDiscuss(String.valueOf(mDiscuss.getId()), -1);
                    }
                }
            });
            mPraiseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDiscuss.getIspraise() == 0) {
                        praiseDiscuss(String.valueOf(mDiscuss.getId()), 0);
                    } else {
                        praiseDiscuss(String.valueOf(mDiscuss.getId()), -1);
                    }
                }
            });
            mCommentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToCommentsActivity();
                }
            });
            // The forward tab shows who forwarded this discuss; the forward button writes a forward.
            findViewById(R.id.dis_zf).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showingComments = false;
                    mChooseAdapter.clear();
                    setChooseView();
                    getForwardList();
                }
            });
            findViewById(R.id.forward_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToForwardActivity();
                }
            });
            // Online, the passed post is replaced by fresh details through onUpdate; offline, the
            // post from the intent is drawn as is, and nothing is drawn if it was null.
            if (isNetworkAvailable()) {
                doGetDetail();
            } else {
                setupViews();
            }
            avatarindex = extras.getInt(EXTRAS_AVATAR_INDEX, 0);
            // Sets the local placeholder avatar from the index; setupViews separately asks
            // ImageUtils to load the user's avatar from the web.
            mAvatarView.setImageResource(AvatarUtil.discussavatars[avatarindex]);
        }
    }

    private void setupViews() {

        // A null post leaves the progress view showing and skips the comment request.
        if (mDiscuss != null) {
            mProgressBar.setVisibility(View.GONE);
            mDiscussView.setVisibility(View.VISIBLE);
            String avatarUrl = AvatarUrlUtils.getSmallAvatarUrl(mDiscuss
                    .getUserId());
            ImageUtils.displayAvatar(avatarUrl, mAvatarView);
            // Used only for the voice button, so it shrinks to its drawable instead of the image
            // layout size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mNameView.setText(mDiscuss.getUserName());
            mDateView.setText(DateUtils.getRelativeDate(mDiscuss.getCreatedAt()));
            mContentView.setText(FaceUtils.replaceFace(this,
                    mDiscuss.getContent()));
            if (mDiscuss.getIspraise() == 1) {
                mPraiseImage.setImageResource(R.drawable.praise_press);
            } else {
                mPraiseImage.setImageResource(R.drawable.praise_normal);
            }

            final String imageUrl = mDiscuss.getImageUrl();
            final String voiceUrl = mDiscuss.getVoiceUrl();
            // An image takes precedence: when both URLs are set, only the image is shown and the
            // voice clip gets no button.
            if (!TextUtils.isEmpty(imageUrl)) {
                mContentImage.setVisibility(View.VISIBLE);
                ImageUtils.displayWebImage(mDiscuss.getImageUrl(), mContentImage);
                mContentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewBigImage(imageUrl);
                    }
                });
            } else if (!TextUtils.isEmpty(voiceUrl)) {
                // A voice post hides the text and reuses the content image as a play button
                // showing the resting frame.
                mContentView.setVisibility(View.GONE);
                mContentImage.setVisibility(View.VISIBLE);
                mContentImage.setLayoutParams(params);
                mContentImage.setBackgroundResource(R.drawable.chat_voice_playing_bg);
                mContentImage
                        .setImageResource(R.drawable.chat_in_voice_playing_f3);
                mContentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decoding, path building and down_file run off the main thread; playback
                        // starts later, when FileHelper posts what == 3 to mhandler.
                        new Thread() {
                            @Override
                            public void run() {
                                LogUtils.e("=======TYPE_OUT_AUDIO======voideName==============："
                                        + voiceUrl);
                                String fileURL = URLDecoder.decode(voiceUrl);
                                L.i("***********download_fileurl**************",
                                        fileURL + "");
                                // The local file name is the text after the last slash, e.g. a
                                // decoded URL ending in /v/a1.spx gives a1.spx, saved in the voice
                                // workspace folder.
                                String name = fileURL.substring(fileURL
                                        .lastIndexOf("/") + 1);
                                LogUtils.e("=======TYPE_OUT_AUDIO======voideName==============："
                                        + name);
                                LogUtils.e("=======getWorkspaceVoide=============："
                                        + mApp.getWorkspaceVoice()
                                                .getAbsolutePath());
                                // voicePath and voiceImageView are assigned before down_file is
                                // called, so both are set when playback is triggered through mhandler.
                                voicePath = mApp.getWorkspaceVoice()
                                        .getAbsolutePath() + "/" + name;
                                voiceImageView = mContentImage;
                                fileHelper.down_file(fileURL, mApp
                                        .getWorkspaceVoice().getAbsolutePath(),
                                        name);
                            }
                        }.start();
                    }
                });
            }
            mPraiseBtn.setText(getString(R.string.praise_format,
                    mDiscuss.getPraiseCount()));
            mCommentBtn.setText(getString(R.string.comment_format,
                    mDiscuss.getCommentCount()));
            // Comments load after every redraw, so a detail result also refreshes the comment
            // list.
            getCommentList();
        }

    }

    private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-down reloads whichever tab is active.
            if (showingComments) {
                getCommentList();
            } else {
                getForwardList();
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        }
    };

    private void viewBigImage(String url) {
        startActivity(BigImageActivity.getViewIntent(this, Uri.parse(url)));
    }

    private void sendToForwardActivity() {
        // If this post is itself a forward, the original post's id is forwarded instead of this
        // post's id.
        if (mDiscuss.getForwardedDiscuss().getId() > 0) {
            startActivity(WriteDiscussActivity.getIntent(this, mDiscuss,
                    mDiscuss.getForwardedDiscuss().getId(), clazz_id));
        } else {
            startActivity(WriteDiscussActivity.getIntent(this, mDiscuss,
                    mDiscussId, clazz_id));
        }
    }

    private void sendToCommentsActivity() {
        startActivity(DiscussCommentsActivity.getIntent(this, mDiscussId,
                clazz_id));
    }

    /**
     * Only the comment tab is loaded here; the forward tab calls getForwardList directly.
     */
    private void getChooseViewList() {
        if (showingComments) {
            getCommentList();
        }
    }

    private void doGetDetail() {
        getTaskManager().getDiscussDetail(mDiscussId);
    }

    private void getCommentList() {
        getTaskManager().getDiscussComments(mDiscussId);
    }

    private void praiseDiscuss(String discussid, int type) {
        // The progress view stays visible until the code-18 result hides it, whether the request
        // succeeded or failed.
        mProgressBar.setVisibility(View.VISIBLE);
        mTaskManager.praiseDiscuss(discussid, type);
    }

    private void getForwardList() {
        mTaskManager.getDiscussForwards(mDiscussId);
    }

    @Override
    public void onUpdate(int what, BaseData data, boolean successed) {
        // Code 4 carries the post detail, 5 the comment list, 18 the like result, 3 the forward
        // list, and 7 is counted as one new comment.
        switch (what) {
            case 4:
                if (!successed) {
                    onRequestFail(data);
                    return;
                } else {
                    onSucced(data);
                    return;
                }
            case 5:
                // Ends the pull-to-refresh animation before handling the result, so it stops on
                // failure too.
                mList.onRefreshComplete();
                if (!successed) {
                    onRequestFail(data);
                    return;
                } else {
                    onCommentSucced(data);
                    return;
                }
            case 18:
                mProgressBar.setVisibility(View.GONE);
                if (!successed) {
                    L.e(this, "onRequestMoreFail");
                    onRequestFail(data);
                    return;
                } else {
                    onPraiseSucced(data);
                    return;
                }
            case 7:
                if (!successed) {
                    onRequestFail(data);
                    return;
                } else {
                    onCommentSucced();
                    return;
                }
            case 3:
                mList.onRefreshComplete();
                if (!successed) {
                    onRequestFail(data);
                    return;
                } else {
                    onForwardSucced(data);
                    return;
                }
        }

    }

    /**
     * Adds one to the local comment count instead of refetching, e.g. 4 becomes 4 + 1 = 5 in the
     * button text.
     */
    private void onCommentSucced() {
        mDiscuss.setCommentCount(mDiscuss.getCommentCount() + 1);
        mCommentBtn.setText(getString(R.string.comment_format,
                mDiscuss.getCommentCount()));
    }

    /**
     * Toggles the like locally after the server accepts it. With count 5 and ispraise 0 it becomes
     * 6 and 1; pressing again returns it to 5 and 0.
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
        // The icon is chosen from the new state, after the toggle above.
        if (mDiscuss.getIspraise() == 1) {
            mPraiseImage.setImageResource(R.drawable.praise_press);
        } else {
            mPraiseImage.setImageResource(R.drawable.praise_normal);
        }
        mPraiseBtn.setText(getString(R.string.praise_format,
                mDiscuss.getPraiseCount()));
    }

    /**
     * Cancels the pending detail, comment and forward loads, so their results are not delivered to
     * a destroyed screen, and stops a voice that is playing and its animation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        if (splayer != null) splayer.endPlay();
        getTaskManager().stopTask(GetDiscussDetailTask.class);
        mTaskManager.stopTask(GetDiscussCommentsTask.class);
        mTaskManager.stopTask(GetDiscussForwardsTask.class);
    }

    private void onSucced(BaseData data) {
        // The server copy replaces the post from the intent, so later like and forward actions use
        // fresh counts and ids.
        mDiscuss = (Discuss)data;
        setupViews();
    }

    private void onCommentSucced(BaseData data) {
        // The cache is always refreshed, but the list is replaced only while the comment tab is
        // active, so a late comment result does not overwrite the forward tab.
        commentList = ((ListCommentResult)data).getComments();
        if (showingComments) {
            mChooseAdapter.add(commentList, false);
        }
    }

    private void onForwardSucced(BaseData data) {
        // Passing false replaces the adapter's rows with the forward list.
        forwardList = ((ListForwardResult)data).getForwards();
        mChooseAdapter.add(forwardList, false);
    }

    /**
     * Holds Comment and Forward objects in one untyped list; getView checks each item's class to
     * pick which getters fill the row.
     */
    private class ChooseAdapter extends BaseAdapter {

        private List mData = new ArrayList();

        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        /**
         * With append false the old rows are dropped first, so the list shows only the new data.
         */
        public void add(List data, boolean append) {
            if (!append) {
                mData.clear();
            }
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id because the items carry no id this adapter reads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when there is no recycled view; recycled rows reuse the cached
            // ViewHolder instead of searching for views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.discuss_choose_item, null);
                holder = new ViewHolder();
                holder.avatar_image = (CircularImage)convertView
                        .findViewById(R.id.avatar_image);
                holder.name = (TextView)convertView.findViewById(R.id.name_text);
                holder.content = (TextView)convertView
                        .findViewById(R.id.content_text);
                holder.time = (TextView)convertView.findViewById(R.id.date_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Forwards and comments store the avatar under different getters: getImageUrl for
            // forwards, getUserImage for comments.
            if (getItem(position) instanceof Forward) {
                ImageUtils.displayAvatar(((Forward)getItem(position))
                        .getImageUrl(), holder.avatar_image);
                holder.name.setText(((Forward)getItem(position)).getUserName());
                holder.content.setText(FaceUtils.replaceFaceSmall(
                        getBaseContext(), ((Forward)getItem(position))
                                .getContent()));
                holder.time.setText(((Forward)getItem(position)).getCreatedAt());
            } else if (getItem(position) instanceof Comment) {
                ImageUtils.displayAvatar(((Comment)getItem(position))
                        .getUserImage(), holder.avatar_image);
                holder.name.setText(((Comment)getItem(position)).getUserName());
                holder.content.setText(FaceUtils.replaceFaceSmall(
                        getBaseContext(), ((Comment)getItem(position))
                                .getContent()));
                holder.time.setText(((Comment)getItem(position)).getCreatedAt());
            }
            return convertView;
        }

    }

    /**
     * Caches a row's child views in the row tag so getView does not call findViewById for every
     * bind.
     */
    private class ViewHolder {
        CircularImage avatar_image;

        TextView name;

        TextView content;

        TextView time;
    }

}
