/*
 * Supplies the "adddiscusscommentfile" command for a request built from the caller's Bundle. The
 * JSON reply root is mapped to a Result by Result.fromJsonObject, with no extra checks here.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * AddDiscussCommentFileTask
 * 添加讨论评论文件
 */
public class AddDiscussCommentFileTask extends BaseApiRequestTask<Result> {

	public AddDiscussCommentFileTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected Result onHandleResponse(JSONObject root) throws Exception {
		return Result.fromJsonObject(root);
	}

	@Override
	protected String getCommandType() {
		return "adddiscusscommentfile";
	}

}
