/*
 * Supplies the "adddiscusscomment" command for a request built from the caller's Bundle. The JSON
 * reply root is turned into a Result through Result.fromJsonObject, with no extra checks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * AddDiscussCommentTask
 * 添加讨论评论
 */
public class AddDiscussCommentTask extends BaseApiRequestTask<Result> {

	public AddDiscussCommentTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected Result onHandleResponse(JSONObject root) throws Exception {
		return Result.fromJsonObject(root);
	}

	@Override
	protected String getCommandType() {
		return "adddiscusscomment";
	}

}
