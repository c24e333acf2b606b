/*
 * Supplies the "getdiscussreforwardlist" command for a request built from the caller's Bundle. The
 * JSON reply root is parsed into a ListForwardResult by ListForwardResult.fromJsonObject, with no
 * extra checks here.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.ListForwardResult;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

public class GetDiscussForwardsTask extends BaseApiRequestTask<ListForwardResult> {
	
	public GetDiscussForwardsTask(Bundle parmas){
		super(parmas);
	}
	
	@Override
	protected String getCommandType() {
		return "getdiscussreforwardlist";
	}

	@Override
	protected ListForwardResult onHandleResponse(
			JSONObject root) throws Exception {
		return ListForwardResult.fromJsonObject(root);
	}

}
