/*
 * Drives the class discussion screen under Robolectric. Each test logs in through
 * Discussions.login, opens the list with openArea and then polls with waitFor until rows arrive,
 * because the list fills asynchronously. The first test reads a row's author, date, counts and
 * face pictures. The second checks paging: a full first page of 25 leaves both pull directions on,
 * and a short second page switches pull-up off. The third expires the account's token on the
 * server, listens on the shared TaskManager for the refused sync, and checks that the rows from
 * the earlier sync stay on screen.
 */
package com.ralsarex.educloud.ah.discuss;

import static com.ralsarex.educloud.ah.discuss.Discussions.get;
import static com.ralsarex.educloud.ah.discuss.Discussions.list;
import static com.ralsarex.educloud.ah.discuss.Discussions.openArea;
import static com.ralsarex.educloud.ah.discuss.Discussions.row;
import static com.ralsarex.educloud.ah.discuss.Discussions.rows;
import static com.ralsarex.educloud.ah.discuss.Discussions.text;
import static com.ralsarex.educloud.ah.discuss.Discussions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;

import com.ralsarex.educloud.ah.activity.DiscussAreaActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.RemoteErrorData;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.task.TaskManager;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;
import com.ralsarex.lib.exception.TokenExpiresException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The class discussion list: what it shows, its pages, its cache and a refused sync. */
@RunWith(RobolectricTestRunner.class)
public class DiscussListTest {

	@Test
	public void showsTheClassDiscussionsWithFaces() {
		Discussions.login("13800000001", "123456", true);
		DiscussAreaActivity area = openArea("一年级-1班", 501).get();
		// The rows come from a background sync, so the test polls for up to 10 seconds instead of
		// asserting right after setup. row returns null until a laid-out row contains the text.
		waitFor("the seeded discussions", 10000, () -> row(area, "欢迎大家") != null);

		// The title is expected to show the clazz_name extra that openArea put in the intent, so
		// it must match the name given on the line above.
		assertEquals("一年级-1班", ((android.widget.TextView) area.findViewById(R.id.title_info)).getText().toString());
		View welcome = row(area, "欢迎大家");
		assertEquals("王丽", text(welcome, R.id.name_text));
		assertEquals("12月1日 08:30", text(welcome, R.id.date_text));
		// The count texts are a label plus a parenthesised number, so 2 comments show as 评论(2).
		assertEquals("评论(2)", text(welcome, R.id.comment_text));
		assertEquals("赞(1)", text(welcome, R.id.praise_text));
		// Passes only if exactly one ImageSpan covers exactly the face text inside the content.
		assertFace(welcome, "(#微笑)");
		// a forward by another teacher, with a JSJ face
		View forward = row(area, "转给各位家长");
		assertEquals("赵强", text(forward, R.id.name_text));
		assertFace(forward, "[#谢谢]");
	}

	/** The face text of the row's content is drawn as a picture. */
	static void assertFace(View row, String face) {
		CharSequence content = ((android.widget.TextView) row.findViewById(R.id.content_text)).getText();
		// The cast itself fails if the content is plain text, since a face can only be drawn by a
		// span on Spanned text.
		Spanned spanned = (Spanned) content;
		// indexOf finds the first occurrence only. If the face is absent, start is -1 and the span
		// query finds nothing, so the count assertion below fails.
		int start = content.toString().indexOf(face);
		ImageSpan[] spans = spanned.getSpans(start, start + face.length(), ImageSpan.class);
		assertEquals(face + " shown as a picture", 1, spans.length);
		// Both ends are checked, so a span covering more or less than the face fails. For example,
		// the 5-character (#微笑) found at index 4 must span exactly 4 to 9.
		assertEquals(start, spanned.getSpanStart(spans[0]));
		assertEquals(start + face.length(), spanned.getSpanEnd(spans[0]));
	}

	@Test
	public void pagesOf25ThenTheRestOnPullUp() {
		Discussions.login("13800000002", "654321", true);
		DiscussAreaActivity area = openArea("三年级-2班", 502).get();
		// Waits for any row at all, then asserts exactly 25, the full first page.
		waitFor("the first page", 10000, () -> count(area) > 0);
		assertEquals(25, count(area));
		// With a full page the list allows both directions: a pull from the start refreshes and a
		// pull from the end loads more.
		assertEquals(PullToRefreshBase.Mode.BOTH, area.getList().getMode());

		// the end of the list in sight (a tall screen), then a pull up
		Discussions.layout(area, 8000);
		// A negative dy moves the finger upward, which is a pull from the end.
		pull(area.getList(), -300);
		waitFor("the next page", 10000, () -> count(area) > 25);
		// At least 28 rather than an exact count: the test only needs the second page to add rows
		// beyond the first 25.
		assertTrue(count(area) >= 28);
		// fewer than 25 came: no more to pull
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, area.getList().getMode());
		// rows() only lays out when the height is below 2400, so this 8000 layout stays in place
		// and keeps the appended rows as children that row can find.
		Discussions.layout(area, 8000);
		assertNotNull(row(area, "三年级-2班第1条讨论"));
	}

	/** The rows in the list's adapter. */
	static int count(DiscussAreaActivity area) {
		// The adapter's count includes the pull-to-refresh list's header views, so they are
		// subtracted. For example, 26 items with 1 header give 25 rows.
		return list(area).getCount() - list(area).getHeaderViewsCount();
	}

	/** A finger's pull of dy pixels across the middle of the list. */
	static void pull(PullToRefreshListView view, int dy) {
		// All events share the down time t, as one gesture must. The event times step forward 20
		// ms at a time.
		long t = SystemClock.uptimeMillis();
		// An upward pull starts low (y 900) and a downward one starts high (y 300), so the
		// finger's path stays inside the list. With dy -300 the finger goes from 900 to 600.
		int y = dy < 0 ? 900 : 300;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
		// Five MOVE events of dy/5 each give a gradual drag rather than one jump. With dy -300 the
		// y values are 840, 780, 720, 660 and 600.
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200, y + dy * i / 5, 0));
		}
		// The UP event at the final point, 120 ms after the down, ends the pull.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, y + dy, 0));
	}

	@Test
	public void theCacheShowsWhenTheTokenHasExpired() throws Exception {
		// Logs in as a parent (teacher false), because this is the account whose token the server
		// hook below expires.
		Discussions.login("13900000003", "333333", false);
		ActivityController<DiscussAreaActivity> first = openArea("三年级-2班", 502);
		// The first open syncs all 25 rows. The activity is then destroyed, so the second open has
		// to rebuild its list.
		waitFor("the first page", 10000, () -> count(first.get()) == 25);
		first.pause().stop().destroy();

		get("http://edu.example:8801/test/expire?account=13900000003");
		final List<Exception> failures = new ArrayList<Exception>();
		// Records the exception of every failed update whose what is 1. The cast assumes that a
		// failed update carries RemoteErrorData.
		TaskManager.DataUpdateListener listener = new TaskManager.DataUpdateListener() {
			@Override
			public void onUpdate(int what, BaseData data, boolean result) {
				if (what == 1 && !result) {
					failures.add(((RemoteErrorData) data).getException());
				}
			}
		};
		// Registered before the second open so that the refused sync cannot come and go unseen.
		BaseApplication.getInstance().getTaskManager().registerDataListener(listener);
		DiscussAreaActivity again = openArea("三年级-2班", 502).get();
		waitFor("the sync to be refused", 10000, () -> !failures.isEmpty());
		// Removed from the shared TaskManager once a failure has arrived, before the assertions
		// run.
		BaseApplication.getInstance().getTaskManager().unregisterDataListener(listener);
		assertTrue(failures.get(0) instanceof TokenExpiresException);
		// the rows kept from the last sync stay, the spinners stop
		waitFor("the cached rows", 5000, () -> count(again) == 25);
		// Once loading has stopped, the progress view is gone, the list shows and no refresh is
		// running.
		assertEquals(View.GONE, again.findViewById(R.id.progress_container).getVisibility());
		assertEquals(View.VISIBLE, again.getList().getVisibility());
		assertTrue(!again.getList().isRefreshing());
	}
}
