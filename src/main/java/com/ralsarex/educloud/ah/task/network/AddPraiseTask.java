/*
 * Supplies the "praisediscuss" command for a request built from the caller's Bundle. The JSON
 * reply root is turned into a Result through Result.fromJsonObject, with no extra checks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * AddPraiseTask
 * 家长端操作类，对讨论进行赞操作
 */
public class AddPraiseTask extends BaseApiRequestTask<Result>{

	public AddPraiseTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected String getCommandType() {
		return "praisediscuss";
	}

	@Override
	protected Result onHandleResponse(JSONObject root) throws Exception {
		return Result.fromJsonObject(root);
	}
}
