/*
 * Two-state recorder wrapper: a non-null mRecorder means a recording is in progress. toggle()
 * alternates between start and stop, while stop() alone ends a recording without changing the
 * label and is used when a screen is destroyed.
 */
package com.ralsarex.educloud.ah.activity;

import android.widget.Button;

import com.gauss.speex.recorder.SpeexRecorder;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.parent.R;

import java.io.File;

/**
 * 录音按钮（写讨论、评论和聊天共用）：第一次点开始录音，再点停止并交回录好的文件
 */
final class DiscussVoiceButton {

	private final Button mButton;
	/** 录音文件名的前缀 */
	private final String mPrefix;
	private SpeexRecorder mRecorder;
	private File mVoiceFile;

	DiscussVoiceButton(Button button, String prefix) {
		mButton = button;
		mPrefix = prefix;
	}

	/** 开始录音时返回 null，停止时返回录好的文件 */
	File toggle() {
		if (mRecorder == null) {
			File dir = BaseApplication.getInstance().getWorkspaceVoice();
			dir.mkdirs();
			// Each recording gets a new timestamped .spx name under the caller's prefix, so
			// comment and chat recordings are told apart by name.
			mVoiceFile = new File(dir, mPrefix + System.currentTimeMillis() + ".spx");
			mRecorder = new SpeexRecorder(mVoiceFile.getAbsolutePath());
			new Thread(mRecorder).start();
			// The recorder runs on its own thread; setting recording to false in stop() is what
			// ends it.
			mRecorder.setRecording(true);
			mButton.setText(R.string.discuss_record_stop);
			return null;
		}
		stop();
		mButton.setText(R.string.discuss_record);
		return mVoiceFile;
	}

	/** 离开界面时停止录音 */
	void stop() {
		if (mRecorder != null) {
			mRecorder.setRecording(false);
			mRecorder = null;
		}
	}
}
