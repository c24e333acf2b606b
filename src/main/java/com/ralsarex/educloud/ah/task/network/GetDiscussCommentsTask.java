/*
 * Supplies the "getdiscusscommentlist" command for a request built from the caller's Bundle. The
 * reply is parsed by ListCommentResult.fromDiscussCommentJsonObject, which is the comment-specific
 * factory rather than a generic one.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.ListCommentResult;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * GetDiscussCommentsTask
 * 获取讨论评论列表
 */
public class GetDiscussCommentsTask extends BaseApiRequestTask<ListCommentResult> {

	public GetDiscussCommentsTask(Bundle parmas) {
		super(parmas);
	}

	@Override
	protected ListCommentResult onHandleResponse(JSONObject root) throws Exception {
		return ListCommentResult.fromDiscussCommentJsonObject(root);
	}

	@Override
	protected String getCommandType() {
		return "getdiscusscommentlist";
	}

}
