/*
 * Supplies the "adddiscussfile" command for a request built from the caller's Bundle. The JSON
 * reply root is turned into a Result through Result.fromJsonObject, with no extra checks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * WriteDiscussFileTask
 * 添加讨论文件
 */
public class WriteDiscussFileTask extends BaseApiRequestTask<Result> {

	public WriteDiscussFileTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected Result onHandleResponse(JSONObject root) throws Exception {
		return Result.fromJsonObject(root);
	}

	@Override
	protected String getCommandType() {
		return "adddiscussfile";
	}

}
