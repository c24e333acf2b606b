/*
 * Supplies the "getdiscussdetail" command for a request built from the caller's Bundle. The JSON
 * reply root is parsed into a Discuss through Discuss.fromDetailJsonObject, with no extra checks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Discuss;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * GetDiscussDetailTask
 * 获取讨论详细信息
 */
public class GetDiscussDetailTask extends BaseApiRequestTask<Discuss>{

	public GetDiscussDetailTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected String getCommandType() {
		return "getdiscussdetail";
	}

	@Override
	protected Discuss onHandleResponse(JSONObject root) throws Exception {
		return Discuss.fromDetailJsonObject(root);
	}

}
