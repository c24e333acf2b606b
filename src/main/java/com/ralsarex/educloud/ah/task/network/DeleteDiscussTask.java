/*
 * Supplies the "deletediscuss" command for a request built from the caller's Bundle. The JSON
 * reply root is turned into a Result through Result.fromJsonObject, with no extra checks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * DeleteDiscussTask
 * 删除讨论
 */
public class DeleteDiscussTask extends BaseApiRequestTask<Result> {

	public DeleteDiscussTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected Result onHandleResponse(JSONObject root) throws Exception {
		return Result.fromJsonObject(root);
	}

	@Override
	protected String getCommandType() {
		return "deletediscuss";
	}

}
