/*
 * Supplies the "getinfodetail" command and parses the reply with Article.fromDetailJsonObject.
 * Like the article list task, it passes a fixed endpoint and a false flag to the base constructor,
 * not just the Bundle.
 */
package com.ralsarex.educloud.ah.task.network;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Article;
import com.ralsarex.educloud.ah.task.BaseApiRequestTask;

import org.json.JSONObject;

/**
 * GetArticleTask
 * 学校端操作类，翼校通文章内容
 */
public class GetArticleTask extends BaseApiRequestTask<Article> {
    public GetArticleTask(Bundle params){
        super("http://api.example:8801/mpcm/terminal/terminal.do",false,params);
    }

	@Override
	protected String getCommandType() {
		return "getinfodetail";
	}

	@Override
	protected Article onHandleResponse(JSONObject root) throws Exception {
		return Article.fromDetailJsonObject(root);
	}
}
