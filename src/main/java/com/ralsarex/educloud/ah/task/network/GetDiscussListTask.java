/*
 * Supplies the "getdiscusslist" command for a request built from the caller's Bundle. The JSON
 * reply root is parsed into a ListDiscussResult by ListDiscussResult.fromJsonObject, with no extra
 * checks here.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.ListDiscussResult;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * GetDiscussListTask
 * 获取讨论列表
 */
public class GetDiscussListTask extends BaseApiRequestTask<ListDiscussResult> {

	public GetDiscussListTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected String getCommandType() {
		return "getdiscusslist";
	}

	@Override
	protected ListDiscussResult onHandleResponse(JSONObject root) throws Exception {
		return ListDiscussResult.fromJsonObject(root);
	}

}
