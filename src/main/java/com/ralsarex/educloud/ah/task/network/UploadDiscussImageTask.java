/*
 * Supplies the "discusspic" command for a request built from the caller's Bundle. The reply is
 * parsed by Result.fromUploadImageJsonObject instead of the plain Result.fromJsonObject used by
 * the other Result tasks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * UploadDiscussImageTask
 * 上传讨论相关图片，返回pathcode
 */
public class UploadDiscussImageTask extends BaseApiRequestTask<Result> {

	public UploadDiscussImageTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected Result onHandleResponse(JSONObject root) throws Exception {
		return Result.fromUploadImageJsonObject(root);
	}

	@Override
	protected String getCommandType() {
		return "discusspic";
	}
	
}
