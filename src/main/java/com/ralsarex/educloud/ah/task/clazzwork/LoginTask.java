/*
 * Logs in through api/login with a GET whose bundle becomes an unsigned query string, since no
 * token is required, and builds a LoginResult from the JSON reply.
 */
package com.ralsarex.educloud.ah.task.clazzwork;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.clazzwork.LoginResult;
import com.ralsarex.educloud.ah.task.AbstractAsyncRequestTask;

import org.json.JSONObject;

/**
 * 班级圈Task
 *
 */

public class LoginTask extends BaseClazzWorkRequestTask<LoginResult> {

    public LoginTask(Bundle params) {
        // needAuth is false, so no token or sig is added and the full URL is logged.
        super(false, RequestMethod.GET, params);
        needsig = false;
    }

    @Override
    protected String getRequestPath() {
        return "api/login";
    }

    @Override
    protected LoginResult onHandleResponse(String result)
            throws Exception {
        return LoginResult.fromJsonObject(new JSONObject(result));
    }
}
