/*
 * Tests of the class feed and the class notices. Each test opens the feed with Space.openFeed, and
 * notices through openNotices, then compares the Dynamic objects in the list's adapter with
 * Space.serverList for the same class and type. item reads the adapter's data whatever the scroll
 * position, shown reads only the row views on screen and gives null once a row is off screen, and
 * Space.row builds a fresh row from the adapter. The praise and comment tests take counts before
 * acting, idle, and then require the screen, the adapter and the server to agree.
 */
package com.ralsarex.educloud.ah.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralsarex.educloud.ah.activity.DiscussAreaActivity;
import com.ralsarex.educloud.ah.activity.DynamicDetailActivity;
import com.ralsarex.educloud.ah.activity.DynamicListActivity;
import com.ralsarex.educloud.ah.activity.DynamicNoticeListActivity;
import com.ralsarex.educloud.ah.activity.DynamicWriterTextActivity;
import com.ralsarex.educloud.ah.data.Dynamic;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.ui.widget.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The class space feed, the class notices (praise, comments, paging) and a notice in detail. */
@RunWith(RobolectricTestRunner.class)
public class SpaceListTest {

	/**
	 * Returns the adapter's own Dynamic, so changes the app makes to that object later are visible
	 * to the test.
	 */
	private static Dynamic item(Activity a, int i) {
		ListView list = Space.list(a);
		return (Dynamic) list.getAdapter().getItem(i + list.getHeaderViewsCount());
	}

	/** The row on screen for adapter position i (null when scrolled off). */
	private static View shown(Activity a, int i) {
		ListView list = Space.list(a);
		// Child index = position + headers - first visible; for example, position 0 with one
		// header and first visible 0 is child 1. After scrolling past the row, the index falls
		// outside the children and getChildAt returns null.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static DynamicNoticeListActivity openNotices(DynamicListActivity feed) {
		// notice_entry starts the notice list; openNext returns the started activity, and the idle
		// lets its first page load.
		feed.findViewById(R.id.notice_entry).performClick();
		DynamicNoticeListActivity notices = Screens.openNext(2000);
		Screens.idle(1500);
		return notices;
	}

	@Test
	public void feedOpensFromTheClassSpaceRowWithItsWaysOn() throws Exception {
		// false logs in as a parent of class 501.
		DynamicListActivity feed = Space.openFeed("13900000001", "111111", false, 501);
		assertEquals("一年级-1班", Space.text(feed.getWindow().getDecorView(), R.id.title));
		// Type 1 with page size 10 is the same first page the feed shows; ids are compared
		// position by position.
		JSONArray server = Space.serverList(501, 1, 10);
		ListView list = Space.list(feed);
		assertEquals(server.length(), list.getAdapter().getCount() - list.getHeaderViewsCount());
		for (int i = 0; i < server.length(); i++) {
			assertEquals(server.getJSONObject(i).getString("dynamic_id"), item(feed, i).getDynamic_id());
		}
		// the parent's own post of the seed, with the teacher's comment and praise
		int mine = -1;
		// Finds the position of the server entry whose content holds the seeded phrase; the last
		// match wins.
		for (int i = 0; i < server.length(); i++) {
			if (server.getJSONObject(i).getString("content").contains("骑自行车")) mine = i;
		}
		View row = Space.row(feed, mine);
		assertEquals("李小明的家长", Space.text(row, R.id.name));
		// The praise line opens with the teacher's name, and the comment list is shown, because
		// the seed has the teacher's praise and comment on this post.
		assertTrue(Space.text(row, R.id.priased_text).startsWith("王丽觉得赞"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.comment_list).getVisibility());

		// btn_search shows the write entries; send_text_layout then starts the text writer.
		feed.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, feed.findViewById(R.id.dynamic_layout_btn).getVisibility());
		feed.findViewById(R.id.send_text_layout).performClick();
		Intent write = Screens.nextStarted(1000);
		assertEquals(DynamicWriterTextActivity.class.getName(), write.getComponent().getClassName());
		// From the feed, the writer is started with the "from" extra set to 1.
		assertEquals(1, write.getIntExtra("from", 0));

		feed.findViewById(R.id.discuss_entry).performClick();
		assertEquals(DiscussAreaActivity.class.getName(), Screens.nextStarted(1000).getComponent().getClassName());
		DynamicNoticeListActivity notices = openNotices(feed);
		assertEquals("班级公告", Space.text(notices.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void noticesTenAPagePraiseAndCommentWithAFace() throws Exception {
		// Logs in as a teacher of class 501 and goes on to the notices.
		DynamicNoticeListActivity notices = openNotices(Space.openFeed("13800000001", "123456", true, 501));
		JSONArray server = Space.serverList(501, 2, 10);
		// The seed holds at least ten notices, so the first page is full.
		assertEquals(10, server.length());
		for (int i = 0; i < 10; i++) {
			assertEquals(server.getJSONObject(i).getString("dynamic_id"), item(notices, i).getDynamic_id());
		}
		String id = item(notices, 0).getDynamic_id();
		int praised = item(notices, 0).getPraisednum();
		// As the server assertion below shows, 0 means the user's praise is already there, so the
		// click removes it.
		boolean was = item(notices, 0).getIspriased() == 0;

		shown(notices, 0).findViewById(R.id.praised_layout).performClick();
		Screens.idle(1500);
		// For example, with 5 praises and was true, the count shown becomes 4; with was false, it
		// becomes 6.
		assertEquals(String.valueOf(praised + (was ? -1 : 1)), Space.text(shown(notices, 0), R.id.priased_num));
		// The server reports -1 after a praise is removed and 0 after one is added.
		assertEquals(was ? -1 : 0, Space.serverList(501, 2, 10).getJSONObject(0).getInt("ispriased"));

		int comments = item(notices, 0).getCommentnum();
		shown(notices, 0).findViewById(R.id.comment_layout).performClick();
		assertEquals(View.VISIBLE, notices.findViewById(R.id.show_edit_layout).getVisibility());
		notices.findViewById(R.id.send_dy_bq_btn).performClick();
		GridView faces = (GridView) notices.findViewById(R.id.face_panel);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Position 0 is the first face; its code is inserted before the text typed next, so the
		// stored comment starts with it.
		faces.performItemClick(null, 0, 0);
		((EditText) notices.findViewById(R.id.show_edit_layout).findViewById(R.id.sendpop_edit)).append("收到");
		// Sending opens the round trip that the scroll below races against.
		notices.findViewById(R.id.sendpop_btn).performClick();
		// the row scrolls out of sight before the answer comes
		Space.list(notices).scrollListBy(3000);
		// The row is now off screen, so the reply has to update the data rather than a visible
		// view.
		assertEquals(null, shown(notices, 0));
		Screens.idle(1500);
		// The edit layout closes once the reply arrives.
		assertEquals(View.GONE, notices.findViewById(R.id.show_edit_layout).getVisibility());
		// A fresh row built from the adapter shows the new count even though no row was on screen
		// when the reply came.
		assertEquals(String.valueOf(comments + 1), Space.text(Space.row(notices, 0), R.id.comment_num));
		JSONObject now = Space.serverList(501, 2, 10).getJSONObject(0);
		assertEquals(id, now.getString("dynamic_id"));
		JSONArray list = now.getJSONArray("commentlist");
		// The new comment is the last entry in the notice's comment list on the server.
		assertEquals("(#微笑)收到", list.getJSONObject(list.length() - 1).getString("content"));
	}

	@Test
	public void aNoticeInDetailSendsItsPraiseAndCommentToTheList() throws Exception {
		DynamicNoticeListActivity notices = openNotices(Space.openFeed("13900000002", "222222", false, 501));
		// Position 9 is the last row of the first page.
		int last = 9;
		Dynamic before = item(notices, last);
		// Counts and praise state taken before the detail page changes them.
		int praised = before.getPraisednum(), comments = before.getCommentnum();
		boolean was = before.getIspriased() == 0;
		Space.row(notices, last).performClick();
		Intent open = Screens.nextStarted(1000);
		assertEquals(DynamicDetailActivity.class.getName(), open.getComponent().getClassName());
		// The intent is parceled first, so the detail page works on a copy; the list's own Dynamic
		// can only change if the app sends the change back.
		DynamicDetailActivity detail = Screens.open(Space.parceled(open));
		assertEquals(before.getContent(), Space.text(detail.getWindow().getDecorView(), R.id.content_text));

		detail.findViewById(R.id.praised_layout).performClick();
		Screens.idle(1500);
		// The same toggle rule as in the list: one less if the user had praised, one more if not.
		int expect = praised + (was ? -1 : 1);
		assertEquals(String.valueOf(expect), Space.text(detail.getWindow().getDecorView(), R.id.priased_num));
		((EditText) detail.findViewById(R.id.detail_comment_edit)).setText("谢谢老师");
		detail.findViewById(R.id.detail_comment_send).performClick();
		Screens.idle(1500);

		// the list's own copy of that notice changed too, though its row may be off screen
		Dynamic after = item(notices, last);
		// Checked on the adapter's object, not a row view, because row 9 may be off screen.
		assertEquals(expect, after.getPraisednum());
		assertEquals(comments + 1, after.getCommentnum());
		assertEquals("谢谢老师", after.getCommentList().get(after.getCommentList().size() - 1).getContent());
		assertEquals(String.valueOf(comments + 1), Space.text(Space.row(notices, last), R.id.comment_num));
		// a parent is named after the first child, on both pages, as the list names its own praise
		String me = "陈一一的家长";
		// The comment is stored under the parent's name, formed from the first child's name.
		assertEquals(me, after.getCommentList().get(after.getCommentList().size() - 1).getUser_name());
		// The user's name appears in the praise line on both pages exactly when the click added a
		// praise.
		assertEquals(!was, Space.text(detail.getWindow().getDecorView(), R.id.priased_text).contains(me));
		assertEquals(!was, Space.text(Space.row(notices, last), R.id.priased_text).contains(me));
		// The server's notice at position 9 is the same notice, with the comment counted.
		JSONObject server = Space.serverList(501, 2, 10).getJSONObject(last);
		assertEquals(before.getDynamic_id(), server.getString("dynamic_id"));
		assertEquals(comments + 1, server.getInt("commentnum"));
	}

	@Test
	public void pullingUpPagesOnFromTheLastIdShown() throws Exception {
		DynamicNoticeListActivity notices = openNotices(Space.openFeed("13800000002", "654321", true, 501));
		ListView list = Space.list(notices);
		// The first page shows exactly ten notices.
		int shown = list.getAdapter().getCount() - list.getHeaderViewsCount();
		assertEquals(10, shown);
		// The id of the last notice shown is the anchor the next page is asked from.
		long lastId = Long.parseLong(item(notices, 9).getDynamic_id());
		int older = 0;
		// Page size 100 is taken as large enough to hold every notice of the class.
		JSONArray all = Space.serverList(501, 2, 100);
		for (int i = 0; i < all.length(); i++) {
			if (Long.parseLong(all.getJSONObject(i).getString("dynamic_id")) < lastId) older++;
		}
		assertTrue(older > 0);

		PullToRefreshListView pull = (PullToRefreshListView) notices.findViewById(R.id.base_pull_list);
		// Selecting the last position scrolls the list to its end, which a pull-up needs.
		list.setSelection(list.getAdapter().getCount() - 1);
		Screens.idle(200);
		long t = SystemClock.uptimeMillis();
		// A drag from y 300 to y 100, 200 pixels upward, with the same down time on all three
		// events, stands for the finger's pull-up.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		Screens.idle(1500);
		// For example, 3 older notices give 13 rows, and 25 older notices give 10 + 10 = 20.
		assertEquals(10 + Math.min(10, older), list.getAdapter().getCount() - list.getHeaderViewsCount());
		// The new rows' ids have to fall strictly, each one below the row before it, starting
		// below the anchor.
		for (int i = 10; i < 10 + Math.min(10, older); i++) {
			long id = Long.parseLong(item(notices, i).getDynamic_id());
			assertTrue(id < lastId);
			lastId = id;
		}
	}
	@Test
	public void praiseTogglesTheUsersStateOnTheServerAndInTheRow() throws Exception {
		// The feed's first item is also the first entry of a type 1 server list of size 1, which
		// the loop checks by id.
		DynamicListActivity feed = Space.openFeed("13900000001", "111111", false, 501);
		String id = item(feed, 0).getDynamic_id();
		boolean was = item(feed, 0).getIspriased() == 0;
		int count = item(feed, 0).getPraisednum();
		for (int round = 1; round <= 2; round++) {
			// Round 1 toggles the praise and round 2 puts it back, so now is was XOR (round == 1).
			boolean now = was ^ (round == 1);
			shown(feed, 0).findViewById(R.id.praised_layout).performClick();
			Screens.idle(1500);
			View row = shown(feed, 0);
			// The count is unchanged when now equals was, one more when praise was added and one
			// less when it was removed.
			assertEquals(String.valueOf(count + (now == was ? 0 : now ? 1 : -1)), Space.text(row, R.id.priased_num));
			assertEquals(now, Space.text(row, R.id.priased_text).contains("李小明的家长"));
			JSONObject server = Space.serverList(501, 1, 1).getJSONObject(0);
			assertEquals(id, server.getString("dynamic_id"));
			assertEquals(now ? 0 : -1, server.getInt("ispriased"));
			// The quoted 2001 appears in the server's praise list exactly when the praise is on.
			assertEquals(now, server.getJSONArray("priasedlist").toString().contains("\"2001\""));
		}
	}
}
