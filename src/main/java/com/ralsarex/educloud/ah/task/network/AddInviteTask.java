/*
 * Supplies the "inviteMsg" command for a request built from the caller's Bundle. The JSON reply
 * root is turned into a Result through Result.fromJsonObject, with no extra checks.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * AddInviteTask
 * 发送邀请消息
 */
public class AddInviteTask extends BaseApiRequestTask<Result>{

    public AddInviteTask(Bundle parmas) {
        super(parmas);
    }

    @Override
    protected String getCommandType() {
        return "inviteMsg";
    }

    @Override
    protected Result onHandleResponse(JSONObject root) throws Exception {
        return Result.fromJsonObject(root);
    }


}
