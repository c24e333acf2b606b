/*
 * Supplies the "gettopicinfolist" command and parses the reply into a ListArticleMeta via
 * ListArticleMeta.fromJSONObject. Unlike the Bundle-only tasks, its constructor hands the base a
 * fixed endpoint and a false flag together with the params.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.ListArticleMeta;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * GetArticleListTask
 * 学校端操作类，翼校通文章
 */
public class GetArticleListTask extends BaseApiRequestTask<ListArticleMeta> {


    public GetArticleListTask(Bundle params){
        //调用指定请求地址的构造函数
        super("http://api.example:8801/mpcm/terminal/terminal.do",false,params);
    }

	@Override
	protected String getCommandType() {
		return "gettopicinfolist";
	}

	@Override
	protected ListArticleMeta onHandleResponse(JSONObject root) throws Exception {
		return ListArticleMeta.fromJSONObject(root);
	}
}
