/*
 * Shows one news article. The title and time carried in the Article given to start() appear at
 * once, then the task manager fetches the full article by id. onUpdate replaces title, time and
 * body when result code 12 arrives and ignores every other code.
 */
package com.ralsarex.educloud.ah.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.base.DecorTitleActivity;
import com.ralsarex.educloud.ah.data.Article;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.parent.R;

/**
 * 一篇资讯：先显示列表带来的标题和时间，再按 id 取正文（getinfodetail，结果码 12）
 */
public class ArticleActivity extends DecorTitleActivity {
	private static final String EXTRA_ARTICLE = "article";

	private TextView mTitle;
	private TextView mTime;
	private TextView mContent;

	/**
	 * The Article travels as a Serializable extra under EXTRA_ARTICLE, which onCreate reads back,
	 * so callers should open the screen through this method to keep the key in step.
	 */
	public static void start(Context context, Article article) {
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra(EXTRA_ARTICLE, article);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		setTitleInfo("精彩资讯");
		hideRightView();
		mTitle = (TextView) findViewById(R.id.article_title);
		mTime = (TextView) findViewById(R.id.article_time);
		mContent = (TextView) findViewById(R.id.article_content);
		Article article = (Article) getIntent().getSerializableExtra(EXTRA_ARTICLE);
		mTitle.setText(article.getInfo_title());
		mTime.setText(article.getTime());
		mTaskManager.getArticle(article.getId());
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		if (what != 12) {
			return;
		}
		if (!successed) {
			onRequestFail(data);
			return;
		}
		Article article = (Article) data;
		mTitle.setText(article.getInfo_title());
		mTime.setText(article.getTime());
		// The body arrives as HTML and is rendered with Html.fromHtml, so its markup becomes
		// styled text rather than literal tags.
		mContent.setText(Html.fromHtml(article.getInfo_content()));
	}
}
