/*
 * Acts as a user in class 501's discussions against the replacement server. The tests cover
 * opening a detail with its comments and forwards, praising and taking a praise back, and deleting
 * one's own post after a confirm. They also cover commenting with text and voice, writing text,
 * picture and voice posts, and forwarding from a detail. The helpers from Discussions log in, open
 * the area and find rows by their text. waitFor polls a condition up to a time limit, because
 * every action ends in a network reply. Several tests reopen the area to prove the server kept a
 * change, not only the row on screen.
 */
package com.ralsarex.educloud.ah.discuss;

import static com.ralsarex.educloud.ah.discuss.Discussions.listText;
import static com.ralsarex.educloud.ah.discuss.Discussions.get;
import static com.ralsarex.educloud.ah.discuss.Discussions.login;
import static com.ralsarex.educloud.ah.discuss.Discussions.openArea;
import static com.ralsarex.educloud.ah.discuss.Discussions.row;
import static com.ralsarex.educloud.ah.discuss.Discussions.rows;
import static com.ralsarex.educloud.ah.discuss.Discussions.text;
import static com.ralsarex.educloud.ah.discuss.Discussions.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.ralsarex.educloud.ah.activity.BigImageActivity;
import com.ralsarex.educloud.ah.activity.DiscussAreaActivity;
import com.ralsarex.educloud.ah.activity.DiscussCommentsActivity;
import com.ralsarex.educloud.ah.activity.DiscussDetailActivity;
import com.ralsarex.educloud.ah.activity.WriteDiscussActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** What a user does in the class discussions, from the list the class space opens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DiscussActionsTest {

	/**
	 * Opens the area and waits until the welcome discussion is listed, so the list has loaded
	 * before a test reads it.
	 */
	private static DiscussAreaActivity area501() {
		DiscussAreaActivity area = openArea("一年级-1班", 501).get();
		waitFor("the discussions", 10000, () -> row(area, "欢迎大家") != null);
		return area;
	}

	@Test
	public void detailShowsItsCommentsAndForwards() {
		login("13900000001", "111111", false);
		row(area501(), "欢迎大家").performClick();
		DiscussDetailActivity detail = Screens.openNext(5000);
		// The detail loads its comments after it opens, so the test waits for a known comment
		// before reading the header.
		waitFor("the comments", 10000, () -> listText(detail).contains("收到，谢谢老师"));

		assertEquals("王丽", text(detail.findViewById(R.id.discuss_layout), R.id.name_text));
		assertTrue(text(detail.findViewById(R.id.discuss_layout), R.id.content_text).startsWith("欢迎大家"));
		// The comment button's count matches the two comments listed.
		assertEquals("评论(2)", text(detail.getWindow().getDecorView(), R.id.comment_btn));
		String comments = listText(detail);
		assertTrue(comments, comments.contains("张梅") && comments.contains("赵强") && comments.contains("欢迎！"));

		// The forward tab replaces the comments with the forwards, so the known comment must be
		// gone.
		detail.findViewById(R.id.dis_zf).performClick();
		waitFor("the forwards", 10000, () -> listText(detail).contains("转给各位家长"));
		assertTrue(listText(detail).contains("赵强"));
		assertTrue(!listText(detail).contains("收到，谢谢老师"));
	}

	@Test
	public void praiseAndTakeItBack() {
		login("13900000002", "222222", false);
		DiscussAreaActivity area = area501();
		assertEquals("赞(0)", text(row(area, "请问明天"), R.id.praise_text));
		// Tapping the count text praises the post; the count rises once the server answers.
		row(area, "请问明天").findViewById(R.id.praise_text).performClick();
		waitFor("the praise", 10000, () -> "赞(1)".equals(text(row(area, "请问明天"), R.id.praise_text)));

		// the server holds it: a new list shows it, and a second tap takes it back
		DiscussAreaActivity again = area501();
		assertEquals("赞(1)", text(row(again, "请问明天"), R.id.praise_text));
		// A second tap, here on the praise image, takes the praise back. A freshly opened area
		// then shows 0 as well.
		row(again, "请问明天").findViewById(R.id.praise_image).performClick();
		waitFor("the praise taken back", 10000, () -> "赞(0)".equals(text(row(again, "请问明天"), R.id.praise_text)));
		assertEquals("赞(0)", text(row(area501(), "请问明天"), R.id.praise_text));
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		// Down and up share the downTime t. The main looper advances in 100 ms steps until 300 ms
		// past the long-press timeout, so the long-press callback posted on down has run before
		// the lift. For a 500 ms timeout the loop runs 8 steps, 800 ms in all.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 0; i * 100 < ViewConfiguration.getLongPressTimeout() + 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		// A short idle lets whatever the lift caused settle.
		Screens.idle(100);
	}

	@Test
	public void deleteOnesOwnAfterTheConfirmOnly() {
		login("13900000001", "111111", false);
		DiscussAreaActivity area = area501();
		while (Screens.nextStarted(0) != null);
		// Intents left over from opening the area are drained first, so the check below sees only
		// what the long press starts.
		longPress(row(area, "这条发错了"));
		// The long press must open the delete dialog and start no detail.
		assertNull("the long press opens no detail", Screens.nextStarted(500));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("the row to go", 10000, () -> row(area, "这条发错了") == null);
		// Both a pull-to-refresh and a newly opened area must confirm the server deleted the post.
		area.getList().setRefreshing();
		Screens.idle(1500);
		assertNull(row(area501(), "这条发错了"));

		// another's: the server refuses, the row stays
		row(area, "欢迎大家").performLongClick();
		// On another user's discussion the long click still offers delete, but the server refuses
		// with a toast and the row stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor("the refusal", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("只能删除自己的讨论", ShadowToast.getTextOfLatestToast());
		assertNotNull(row(area, "欢迎大家"));
	}

	@Test
	public void commentWithTextAndVoice() throws Exception {
		login("13900000001", "111111", false);
		row(area501(), "请问明天").findViewById(R.id.comment_text).performClick();
		DiscussCommentsActivity comments = Screens.openNext(5000);
		((EditText) comments.findViewById(R.id.comment_edit)).setText("要带蜡笔吗(#疑问)");
		// The face code is sent with the text. Once sent, the row shows the account's name and the
		// edit box is cleared.
		comments.findViewById(R.id.comment_send).performClick();
		waitFor("the comment", 10000, () -> row(comments, "要带蜡笔吗") != null);
		assertEquals("李建国", text(row(comments, "要带蜡笔吗"), R.id.name_text));
		assertEquals("", ((EditText) comments.findViewById(R.id.comment_edit)).getText().toString());

		// Two taps on the record button, with a real 1.2 second sleep between them, record a voice
		// comment. Its row shows the voice marker followed by the audio URL, which the server must
		// serve as at least 1000 bytes.
		comments.findViewById(R.id.comment_record).performClick();
		Thread.sleep(1200);
		comments.findViewById(R.id.comment_record).performClick();
		waitFor("the voice comment", 10000, () -> row(comments, "[语音]") != null);
		String url = text(row(comments, "[语音]"), R.id.content_text).substring("[语音] ".length());
		assertTrue(get(url).length >= 1000);
	}

	/** Taps the title's write button and returns the writer it opens. */
	private static WriteDiscussActivity write(DiscussAreaActivity area) {
		area.findViewById(R.id.title_more_button).performClick();
		return Screens.openNext(5000);
	}

	/** Sends, waits for the writer to close, and brings the list back as Android would. */
	private static void sendAndReturn(WriteDiscussActivity write, ActivityController<DiscussAreaActivity> area) {
		// Sending closes the writer and raises the static IS_FLASH flag. Pausing and resuming the
		// area, as returning to it would, must clear the flag again.
		write.findViewById(R.id.title_right_btn).performClick();
		waitFor("the writer to close", 10000, write::isFinishing);
		assertTrue(DiscussAreaActivity.IS_FLASH);
		area.pause().resume();
		assertTrue(!DiscussAreaActivity.IS_FLASH);
	}

	@Test
	public void writeTextAndPicture() throws Exception {
		login("13800000001", "123456", true);
		ActivityController<DiscussAreaActivity> controller = openArea("一年级-1班", 501);
		DiscussAreaActivity area = controller.get();
		WriteDiscussActivity write = write(area);
		((EditText) write.findViewById(R.id.write_edit)).setText("下午大扫除(#微笑)");
		sendAndReturn(write, controller);
		waitFor("the new discussion", 10000, () -> row(area, "下午大扫除") != null);
		DiscussListTest.assertFace(row(area, "下午大扫除"), "(#微笑)");

		// A 40 by 30 PNG in a temp file is the picture handed back to the writer's content
		// request.
		File png = File.createTempFile("sports", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		write = write(area);
		write.findViewById(R.id.write_picture).performClick();
		// The picture button asks for content with ACTION_GET_CONTENT. The test answers that
		// request with the file's URI as a successful result.
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		((EditText) write.findViewById(R.id.write_edit)).setText("运动会照片");
		sendAndReturn(write, controller);
		waitFor("the picture", 10000, () -> row(area, "运动会照片") != null);

		View image = row(area, "运动会照片").findViewById(R.id.content_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		// Tapping the image opens BigImageActivity with the image URL as its data. The bytes
		// served there must begin with exactly the bytes sent.
		Intent big = Screens.nextStarted(3000);
		assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
		byte[] sent = Files.readAllBytes(png.toPath());
		byte[] held = get(big.getData().toString());
		assertArrayEquals(sent, Arrays.copyOf(held, sent.length));
	}

	@Test
	public void writeVoiceAndForward() throws Exception {
		login("13800000001", "123456", true);
		ActivityController<DiscussAreaActivity> controller = openArea("一年级-1班", 501);
		DiscussAreaActivity area = controller.get();
		waitFor("the discussions", 10000, () -> row(area, "欢迎大家") != null);
		// The count taken before sending lets the test spot the new voice post, which lands at the
		// top of the list.
		int before = rows(area).size();
		WriteDiscussActivity write = write(area);
		// Two taps with a real 2 second sleep between them record and send a voice post. The
		// writer closes without the send button being pressed.
		write.findViewById(R.id.write_record).performClick();
		Thread.sleep(2000);
		write.findViewById(R.id.write_record).performClick();
		waitFor("the writer to close", 10000, write::isFinishing);
		controller.pause().resume();
		waitFor("the voice", 10000, () -> rows(area).size() > before);
		View voice = rows(area).get(0);
		// A voice post has no text; tapping its image area plays it.
		assertEquals(View.GONE, voice.findViewById(R.id.content_text).getVisibility());
		voice.findViewById(R.id.content_image).performClick();
		// Playing first downloads the voice into the workspace voice folder as a file whose name
		// starts with f and holds at least 1000 bytes.
		File dir = BaseApplication.getInstance().getWorkspaceVoice();
		waitFor("the voice file", 10000, () -> dir.list() != null && Arrays.stream(dir.listFiles())
				.anyMatch(f -> f.getName().startsWith("f") && f.length() >= 1000));
		// a second tap while it plays: the first stops, one voice plays
		waitFor("the voice to play", 10000, () -> Screens.players() == 1);
		// A tap while one voice plays stops it, so one player remains.
		voice.findViewById(R.id.content_image).performClick();
		Screens.idle(500);
		assertEquals(1, Screens.players());

		// forward the head teacher's welcome from its detail
		row(area, "欢迎大家").performClick();
		DiscussDetailActivity detail = Screens.openNext(5000);
		waitFor("the detail", 10000, () -> detail.findViewById(R.id.discuss_layout).getVisibility() == View.VISIBLE);
		// Forwarding from the detail opens the writer with the source quoted. After sending, the
		// forward must appear both in the list and in the detail's forward tab.
		detail.findViewById(R.id.forward_btn).performClick();
		write = Screens.openNext(5000);
		assertTrue(text(write.getWindow().getDecorView(), R.id.write_source).contains("欢迎大家"));
		((EditText) write.findViewById(R.id.write_edit)).setText("请各位家长看看");
		sendAndReturn(write, controller);
		waitFor("the forward in the list", 10000, () -> row(area, "请各位家长看看") != null);
		detail.findViewById(R.id.dis_zf).performClick();
		waitFor("the forward in the detail", 10000, () -> listText(detail).contains("请各位家长看看"));
	}
}
