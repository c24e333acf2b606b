/*
 * Writes a class discussion post: plain text, text with one picture, a voice recording, or a
 * forward of an existing post. Requests go through mTaskManager, and their outcomes come back in
 * onUpdate keyed by request code. A picture is uploaded first (code 9), and the post is then sent
 * with the name from the upload result; text and voice posts end on codes 8 and 14. mSending
 * blocks double submits between a request and its reply. On success the screen sets the refresh
 * flag on DiscussAreaActivity and closes.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.base.SchoolActivity;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.utils.FaceUtils;
import com.ralsarex.educloud.ah.utils.ImageUtils;
import com.ralsarex.educloud.ah.utils.L;
import com.ralsarex.educloud.ah.utils.UIUtilities;

import java.io.File;

/**
 * 发表讨论：文字、图片（discusspic 上传后以 picname 发 adddiscuss）或录音（adddiscussfile），
 * 或转发一条（o_id）。发表成功后让讨论列表刷新一次（IS_FLASH）。
 */
public class WriteDiscussActivity extends SchoolActivity {

	private static final String EXTRAS_DISCUSS = "extras_discuss";
	private static final String EXTRAS_FORWARD_ID = "extras_forward_id";
	private static final String EXTRAS_CLAZZID = "extras_clazzid";

	/** 选图片的请求码（1 已被 SchoolActivity 占用） */
	private static final int REQUEST_PICTURE = 2;

	/** adddiscussfile 的 type：录音 */
	private static final int TYPE_VOICE = 2;

	private long mClazzId;
	private long mForwardId;
	private EditText mEdit;
	private ImageView mImage;
	/**
	 * Path of the local copy of the chosen picture. When it is non-null, send() uploads it before
	 * posting.
	 */
	private String mPicPath;
	private DiscussVoiceButton mVoice;
	/**
	 * Set when a request goes out and cleared only in onUpdate, after a failure or a finished
	 * post. Taps in between are ignored.
	 */
	private boolean mSending;

	public static Intent getIntent(Context context, Discuss discuss,
			long forwardId, long clazzId) {
		Intent intent = new Intent(context, WriteDiscussActivity.class);
		intent.putExtra(EXTRAS_DISCUSS, discuss);
		intent.putExtra(EXTRAS_FORWARD_ID, forwardId);
		intent.putExtra(EXTRAS_CLAZZID, clazzId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discuss_write);
		mClazzId = getIntent().getLongExtra(EXTRAS_CLAZZID, 0);
		mForwardId = getIntent().getLongExtra(EXTRAS_FORWARD_ID, 0);
		Discuss source = (Discuss) getIntent().getSerializableExtra(EXTRAS_DISCUSS);
		// A positive forward id switches the title to forwarding.
		setTitleInfo(mForwardId > 0 ? R.string.discuss_forward_title : R.string.discuss_write);
		mEdit = (EditText) findViewById(R.id.write_edit);
		mImage = (ImageView) findViewById(R.id.write_image);
		mVoice = new DiscussVoiceButton((Button) findViewById(R.id.write_record), "discuss_");
		// When source is itself a forward of the post being forwarded, the inner post is shown.
		// Example: forwarding id 7 from a post whose forwarded discuss has id 7 shows that inner
		// post.
		if (source != null) {
			// 转发：显示原讨论（它本身是转发时显示它转发的那条）
			Discuss shown = source.getForwardedDiscuss() != null
					&& source.getForwardedDiscuss().getId() == mForwardId ? source.getForwardedDiscuss() : source;
			TextView sourceView = (TextView) findViewById(R.id.write_source);
			sourceView.setVisibility(View.VISIBLE);
			sourceView.setText(FaceUtils.replaceFace(this, "@" + shown.getUserName() + "：" + shown.getContent()));
		}
		showRightButton(R.string.discuss_send, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.write_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				// Request code 2 keeps this result separate from SchoolActivity's own request
				// code.
				startActivityForResult(pick, REQUEST_PICTURE);
			}
		});
		findViewById(R.id.write_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				record();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picture results are handled here and never passed up; other request codes go to
		// SchoolActivity.
		if (requestCode == REQUEST_PICTURE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				onPicture(data.getData());
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onPicture(Uri uri) {
		// The picture is copied into the workspace image folder under a time-stamped name, so a
		// readable path exists for the later upload. A failed copy returns early and leaves any
		// earlier mPicPath unchanged.
		File file = new File(mApp.getWorkspaceImage(), "discuss_" + System.currentTimeMillis() + ".jpg");
		try {
			file.getParentFile().mkdirs();
			ImageUtils.savePictoFile(uri, file.getAbsolutePath());
		} catch (Exception e) {
			L.e(this, e);
			UIUtilities.showToast(this, R.string.discuss_picture_failed);
			return;
		}
		mPicPath = file.getAbsolutePath();
		mImage.setVisibility(View.VISIBLE);
		ImageUtils.displayWebImage(Uri.fromFile(file).toString(), mImage);
	}

	/** 第一次点开始录音，再点停止并发出 */
	private void record() {
		// While a request is pending, taps neither start nor stop a recording.
		if (mSending) {
			return;
		}
		// A null file means recording has just begun, so nothing is sent yet.
		File voice = mVoice.toggle();
		if (voice != null) {
			mSending = true;
			mTaskManager.writeDiscussFile(voice.getAbsolutePath(), mClazzId, voice.getName(),
					mForwardId, TYPE_VOICE, getUserName());
		}
	}

	private void send() {
		if (mSending) {
			return;
		}
		String content = mEdit.getText().toString().trim();
		// A picture takes priority: the text is not sent now but is read again from the edit box
		// when the upload reply arrives. Empty text is refused only when nothing is being
		// forwarded, so a bare forward is allowed.
		if (mPicPath != null) {
			mSending = true;
			mTaskManager.uploadDiscussImage(mPicPath, mClazzId);
		} else if (content.length() == 0 && mForwardId == 0) {
			UIUtilities.showToast(this, R.string.discuss_no_content);
		} else {
			mSending = true;
			mTaskManager.writeDiscuss(content, mClazzId, null, mForwardId, getUserName());
		}
	}

	private String getUserName() {
		return mApp.getDefaultAccount().getUserName();
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		switch (what) {
		// Code 9 is the picture upload. On success mSending stays true, because the post request
		// follows straight away.
		case 9:
			if (!successed) {
				mSending = false;
				onRequestFail(data);
			} else {
				// 图片已上传，带它的名字发表
				mTaskManager.writeDiscuss(mEdit.getText().toString().trim(), mClazzId,
						((Result) data).getExtras(), mForwardId, getUserName());
			}
			break;
		// mSending is cleared on both outcomes, so a failed text or voice post can be retried.
		case 8:
		case 14:
			mSending = false;
			if (!successed) {
				onRequestFail(data);
			} else {
				DiscussAreaActivity.IS_FLASH = true;
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any recording that is still running when the screen goes away.
		mVoice.stop();
		super.onDestroy();
	}
}
