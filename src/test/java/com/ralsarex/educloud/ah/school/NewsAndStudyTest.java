/*
 * Robolectric tests that log in through LoginAs, drive real activities and fragments with the
 * Screens helpers, and check what ends up on screen, in the shared preferences and in the app
 * database. The news test writes the last-push preference keys before it opens the list, so the
 * list's header has something to read. The offline test removes the active network before it opens
 * the list. The web-page test calls the page's WebViewClient directly. The study test swaps
 * StudyFragment into the main screen and finally detaches the tab fragment to count
 * scheduled-executor threads. Screens.idle between steps lets server replies and main-looper work
 * arrive before each assertion.
 */
package com.ralsarex.educloud.ah.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.AppManagerActivity;
import com.ralsarex.educloud.ah.activity.ArticleActivity;
import com.ralsarex.educloud.ah.activity.HtmlAppActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.activity.NewsListActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.datasource.DataHelper;
import com.ralsarex.educloud.ah.fragment.StudyFragment;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.LoginAs;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.educloud.ah.widget.HorizontalListView;
import com.ralsarex.ui.widget.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** News (精彩资讯) and the study tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndStudyTest {

	/** The emulated device's clock reads today, as a phone's does (messages are listed by month). */
	@org.junit.Before
	public void today() {
		// Runs before every test, so each one starts with the emulated clock set from the host's
		// clock; the later idles move it forward from there.
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@Test
	public void parentReadsNewsAndTheLastPush() throws Exception {
		// The last argument is the teacher flag, so false logs in as a parent.
		Activity main = LoginAs.login("13900000001", "111111", false);
		// Gives the work that login starts time to finish before the preferences are written and
		// the news list is opened.
		Screens.idle(3000);
		// Checked at the end as the "url" extra of the HtmlAppActivity that the header starts.
		String url = "http://portal.example:8080/news/today";
		// what ChatService keeps of the last news push (top_detail: title, and the page in content)
		BaseApplication.getInstance().getSp().edit().putString("lastPushMsgTitle_2001", "今日头条：运动会")
				.putString("lastPushMsgUrl_2001", url).commit();
		// commit() above writes synchronously, so both keys are already stored when
		// NewsListActivity is created and builds its header.
		NewsListActivity news = Screens.open(new Intent(main, NewsListActivity.class));
		Screens.idle(2000);
		// The progress container is hidden only after the first page has loaded.
		assertEquals(View.GONE, news.findViewById(R.id.progress_container).getVisibility());
		// 16 articles, 12 a page, four to a row
		PullToRefreshListView ptr = (PullToRefreshListView) news.findViewById(R.id.base_pull_list);
		// Unwrapping the HeaderViewListAdapter leaves only the article rows, without the list's
		// header views.
		ListAdapter rows = ((HeaderViewListAdapter) ptr.getRefreshableView().getAdapter()).getWrappedAdapter();
		// With 12 articles on the first page and four to a row, 12 / 4 = 3 rows.
		assertEquals(3, rows.getCount());
		HomeSchoolTest.pullUp(ptr);
		// Pulling up fetches the remaining 4 articles, so all 16 fill 16 / 4 = 4 rows.
		assertEquals(4, rows.getCount());
		// The refreshing state has to end once the second page has arrived.
		assertFalse(ptr.isRefreshing());
		// A null convertView makes the adapter inflate a fresh row; row 0 holds the first four
		// articles in the first to four slots.
		View row = rows.getView(0, null, ptr.getRefreshableView());
		assertEquals("资讯101：校园安全教育周", text(row, R.id.first_text));
		assertEquals("资讯104：健康饮食指南", text(row, R.id.four_text));

		// an article opens with its body
		row.findViewById(R.id.second).performClick();
		// Tapping the second slot of row 0 opens the second article, 102.
		ArticleActivity article = Screens.openNext(1000);
		Screens.idle(1500);
		assertEquals("资讯102：科学小实验", ((TextView) article.findViewById(R.id.article_title)).getText().toString());
		assertEquals("这是资讯102的正文。", ((TextView) article.findViewById(R.id.article_content)).getText().toString().trim());

		// the last push is on top and opens its page
		View header = ((ListView) ptr.getRefreshableView()).getAdapter().getView(1, null, ptr.getRefreshableView());
		// The header's title comes from the lastPushMsgTitle key written at the start of the test.
		assertEquals("今日头条：运动会", text(header, R.id.newMsgTitle));
		header.performClick();
		// nextStarted returns the intent the header's click started, not a running activity.
		Intent page = Screens.nextStarted(1000);
		assertEquals(HtmlAppActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(url, page.getStringExtra("url"));
	}

	@Test
	public void newsOfflineStopsLoading() {
		Activity main = LoginAs.login("13900000001", "111111", false);
		Screens.idle(1500);
		// With no active network info, the connectivity check fails before any request is made.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NewsListActivity news = Screens.open(new Intent(main, NewsListActivity.class));
		// The toast appears while the activity is created, so no idle is needed before reading it.
		assertEquals("无网络", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, news.findViewById(R.id.progress_container).getVisibility());
		PullToRefreshListView ptr = (PullToRefreshListView) news.findViewById(R.id.base_pull_list);
		// A pull-up while offline must still end the refreshing state.
		HomeSchoolTest.pullUp(ptr);
		assertFalse(ptr.isRefreshing());
	}

	@Test
	public void webPageOpensOtherSitesInTheBrowser() {
		// Opened on the application context alone; this page needs no login.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
		intent.putExtra("url", "http://portal.example:8080/ads/8_0.html");
		HtmlAppActivity page = Screens.open(intent);
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The client the activity installed on the WebView, called directly below.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link on the same host is handled in place: the call returns true and the WebView loads
		// it itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example:8080/ads/more.html"));
		assertEquals("http://portal.example:8080/ads/more.html", shadowOf(web).getLastLoadedUrl());
		// A link to another host also returns true, but the WebView's last loaded URL stays the
		// same and an ACTION_VIEW intent is started for it.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
		assertEquals("http://portal.example:8080/ads/more.html", shadowOf(web).getLastLoadedUrl());
		Intent browser = Screens.nextStarted(1000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.example/page", browser.getDataString());
	}

	@Test
	public void teacherUsesTheStudyTab() throws Exception {
		// true logs in as a teacher; the cast is needed because the study tab lives in
		// MainActivity's fragment container.
		MainActivity main = (MainActivity) LoginAs.login("13800000001", "123456", true);
		Screens.idle(1500);
		// Replaces whatever is in content_frame with a new StudyFragment; the idle after it lets
		// the banner, resource and app requests finish.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, StudyFragment.newInstance()).commit();
		Screens.idle(2500);
		assertEquals("教学", text(main.findViewById(R.id.study_btn), R.id.study_btn));
		// jia_button stays hidden while the study list is shown and appears only after app_btn is
		// tapped.
		assertEquals(View.GONE, main.findViewById(R.id.jia_button).getVisibility());
		// banners: the first one fixed, the others in the pager; two new resources
		ViewPager pager = (ViewPager) main.findViewById(R.id.today_topic_layout);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.tips)).getChildCount());
		assertEquals(2, ((HorizontalListView) main.findViewById(R.id.newResource)).getAdapter().getCount());
		// adv_image is the fixed first banner; its click starts HtmlAppActivity with that banner's
		// page.
		main.findViewById(R.id.adv_image).performClick();
		Intent banner = Screens.nextStarted(1000);
		assertEquals(HtmlAppActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("http://portal.example:8080/ads/8_0.html", banner.getStringExtra("url"));

		// the app list, kept in the database; a web app is added to 应用
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.base_pull_list2);
		ListAdapter apps = ((HeaderViewListAdapter) ptr.getRefreshableView().getAdapter()).getWrappedAdapter();
		// Three rows on screen and three rows in the app table show that the list is read from the
		// stored rows.
		assertEquals(3, apps.getCount());
		assertEquals(3, DataHelper.getHelper(main).getAppDataDao().countOf());
		View first = apps.getView(0, null, ptr.getRefreshableView());
		assertEquals("口算练习", text(first, R.id.app_name));
		// The first app is not installed yet, so its action button offers to add it.
		assertEquals("添加", text(first, R.id.app_btn_action));
		first.findViewById(R.id.app_btn_action).performClick();
		// The click sets installed to 1 on the stored row with id 1.
		assertEquals(1, DataHelper.getHelper(main).getAppDataDao().queryForId(1).getInstalled());

		// app_btn switches to the added apps, so only the one installed app is listed.
		main.findViewById(R.id.app_btn).performClick();
		Screens.idle(500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.jia_button).getVisibility());
		ListView added = (ListView) main.findViewById(R.id.app_list);
		assertEquals(1, added.getAdapter().getCount());
		assertEquals("口算练习", text(added.getAdapter().getView(0, null, added), R.id.app_name));
		// jia_button opens AppManagerActivity, which is checked through the intent it started.
		main.findViewById(R.id.jia_button).performClick();
		assertEquals(AppManagerActivity.class.getName(), Screens.nextStarted(1000).getComponent().getClassName());
		assertTrue(main.findViewById(R.id.user_avater).isShown());

		// the banners' rolling thread ends with their view
		long rolling = rollingThreads();
		// The tag follows the "android:switcher:<container id>:<item id>" pattern under which
		// FragmentPagerAdapter registers its pages.
		Fragment show = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content + ":" + R.id.study_btn);
		main.getSupportFragmentManager().beginTransaction().detach(show).commit();
		Screens.idle(500);
		// Exactly one thread fewer shows that detaching the view stopped the banners' executor.
		assertEquals(rolling - 1, rollingThreads());
	}

	/** Live threads of scheduled executors. */
	static long rollingThreads() {
		// An idle worker of a ScheduledThreadPoolExecutor blocks in its nested DelayedWorkQueue,
		// whose class name starts with this prefix, so every such thread has a matching frame;
		// threads of other executors are not counted.
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
	}

	/**
	 * Throws if the view with that id is missing or is not a TextView.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
