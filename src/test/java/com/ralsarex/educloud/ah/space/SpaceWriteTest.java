/*
 * Tests of posting to class 502's space as a teacher, through the text, picture and voice writers.
 * write logs in with Space.openFeed, optionally moves on to the notices, and opens the writer
 * chosen by the entry id. Results between screens are handed back with receiveResult, as the
 * system would. Each post is then checked on the server through newest, and uploaded files through
 * Space.get on the share path. The camera test registers MediaScanner under the MediaStore
 * authority before the writer opens, so the app's calls to that authority reach it.
 */
package com.ralsarex.educloud.ah.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralsarex.educloud.ah.activity.BrowseImageActivity;
import com.ralsarex.educloud.ah.activity.DynamicListActivity;
import com.ralsarex.educloud.ah.activity.DynamicWriterImageActivity;
import com.ralsarex.educloud.ah.activity.DynamicWriterTextActivity;
import com.ralsarex.educloud.ah.activity.DynamicWriterVoiceActivity;
import com.ralsarex.educloud.ah.activity.PictureReviewActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.educloud.ah.utils.multipic.ImgFileListActivity1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Posting to the class space of class 502 (teacher 1002): text, pictures and voice, and the 15 s limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpaceWriteTest {

	/** From the class space's "+" (or the notices' "+"), the writer named by the entry. */
	private static <T extends Activity> T write(boolean notices, int entry) {
		// Always the same teacher account and class 502, so every test posts to the same space.
		Activity list = Space.openFeed("13800000002", "654321", true, 502);
		if (notices) {
			// With notices true, the "+" pressed is the notice list's, not the feed's.
			list.findViewById(R.id.notice_entry).performClick();
			list = Screens.openNext(2000);
			Screens.idle(1000);
		}
		// btn_search shows the write entries; entry is the id of the one to click.
		list.findViewById(R.id.btn_search).performClick();
		list.findViewById(entry).performClick();
		// The result is cast to the caller's T without a check, so a wrong entry fails where the
		// result is used.
		return Screens.openNext(2000);
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// One event at (10, 10), with the down time equal to the event time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/**
	 * The newest entry of that type in class 502, the first of a list of size 1.
	 */
	private static JSONObject newest(int type) throws Exception {
		return Space.serverList(502, type, 1).getJSONObject(0);
	}

	@Test
	public void aTextNoticeIsPostedAndTheButtonComesBackAfterAnEmptyTry() throws Exception {
		DynamicWriterTextActivity writer = write(true, R.id.send_text_layout);
		Button send = (Button) writer.findViewById(R.id.set);
		// An empty send shows the toast and must leave the send button enabled.
		send.performClick();
		assertEquals("发布内容不能为空~", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isEnabled());
		// From the notice list, the option to post as a notice starts out checked.
		assertTrue(((android.widget.CheckBox) writer.findViewById(R.id.syn_notice_box)).isChecked());

		((EditText) writer.findViewById(R.id.input_message_text)).setText("明天升旗仪式请穿校服");
		send.performClick();
		Screens.idle(1500);
		// The writer finishes with RESULT_OK, and the notice is stored under the teacher's name.
		assertTrue(writer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
		JSONObject notice = newest(2);
		assertEquals("明天升旗仪式请穿校服", notice.getString("content"));
		assertEquals("赵强", notice.getString("name"));
	}

	/** Picks the picture at path in the album screen that the add tile's dialog opens; back to the writer. */
	private static void pickFromAlbum(DynamicWriterImageActivity writer, String path) {
		GridView grid = (GridView) writer.findViewById(R.id.pic_gridview);
		// The add tile is always the last cell of the grid.
		int add = grid.getAdapter().getCount() - 1;
		grid.getAdapter().getView(add, null, grid).performClick();
		// The add tile opens a dialog with the album and camera choices.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnAlbum).performClick();
		Intent open = Screens.nextStarted(1000);
		assertEquals(ImgFileListActivity1.class.getName(), open.getComponent().getClassName());
		ImgFileListActivity1 album = Screens.open(open);
		ListView files = (ListView) album.findViewById(R.id.img_file_list);
		// The album lists names that are compared as a suffix of the path; every match is clicked.
		for (int i = 0; i < files.getCount(); i++) {
			if (path.endsWith((String) files.getItemAtPosition(i))) {
				files.performItemClick(null, i, i);
			}
		}
		album.findViewById(R.id.set).performClick();
		// The album's result code and intent are handed back to the writer, as the system would do
		// on return.
		shadowOf(writer).receiveResult(open, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		Screens.idle(1500);
	}

	private static void picture(File file) throws Exception {
		// A 64 x 48 single-colour bitmap saved as PNG, a real image file for the app to read; PNG
		// ignores the quality argument.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 140, 60));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void picturesFromTheAlbumArePreviewedRemovedUploadedAndPosted() throws Exception {
		// The public pictures directory of the emulated external storage, where the album looks
		// for files.
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sports_day.png");
		picture(photo);
		DynamicWriterImageActivity writer = write(false, R.id.send_img_layout);
		GridView grid = (GridView) writer.findViewById(R.id.pic_gridview);
		pickFromAlbum(writer, photo.getPath());
		// The picture plus the add tile make two cells.
		assertEquals(2, grid.getAdapter().getCount()); // the picture and the add tile

		// preview it and remove it
		grid.getAdapter().getView(0, null, grid).performClick();
		// Tapping a picture cell starts PictureReviewActivity for it.
		Intent review = Screens.nextStarted(1000);
		assertEquals(PictureReviewActivity.class.getName(), review.getComponent().getClassName());
		PictureReviewActivity preview = Screens.open(review);
		// The preview's set button removes the picture; once its result is received, only the add
		// tile is left.
		preview.findViewById(R.id.set).performClick();
		assertTrue(preview.isFinishing());
		shadowOf(writer).receiveResult(review, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		assertEquals(1, grid.getAdapter().getCount());

		// The picture is picked again, so the post carries one image.
		pickFromAlbum(writer, photo.getPath());
		((EditText) writer.findViewById(R.id.input_message_text)).setText("运动会的照片");
		writer.findViewById(R.id.set).performClick();
		// A longer idle covers the image upload and then the post.
		Screens.idle(3000);
		assertTrue(writer.isFinishing());
		JSONObject posted = newest(1);
		assertEquals("运动会的照片", posted.getString("content"));
		// A picture post is stored with content_type 2, and the voice post below with 3.
		assertEquals(2, posted.getInt("content_type"));
		String image = posted.getJSONArray("imagelist").getJSONObject(0).getString("image");
		// The uploaded file can be fetched from the share path and is not empty.
		assertTrue(Space.get("/educloud_share/" + image).length > 0);
	}

	/** The device's media scanner, which a camera intent asks for its file's content Uri: it keeps the file Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Answers every call with the file Uri of the path it was given, under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPhotoFromTheCameraIsShownThenAdded() throws Exception {
		// Registered before the writer opens, so the app's calls to the MediaStore authority reach
		// this provider.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		DynamicWriterImageActivity writer = write(false, R.id.send_img_layout);
		GridView grid = (GridView) writer.findViewById(R.id.pic_gridview);
		// With no pictures yet, position 0 is the add tile.
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnTakePhoto).performClick();
		Intent camera = Screens.nextStarted(1000);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a real PNG at the EXTRA_OUTPUT path the app chose, as the camera would.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())); // the camera's photo
		// The result carries no data, so the app has to read the photo from its own output path.
		shadowOf(writer).receiveResult(camera, Activity.RESULT_OK, null);
		Intent browse = Screens.nextStarted(1000);
		// The photo is first shown in BrowseImageActivity; its set button accepts it.
		BrowseImageActivity shown = Screens.open(browse);
		shown.findViewById(R.id.set).performClick();
		shadowOf(writer).receiveResult(browse, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		// Sleeping instead of idling keeps the main looper still, so background work can finish
		// while the grid, updated only on the UI thread, still holds the add tile alone.
		Thread.sleep(1500); // processed in the background: the grid's pictures change on the UI thread only
		assertEquals(1, grid.getAdapter().getCount());
		Screens.idle(1500);
		// Running the main looper applies the change.
		assertEquals(2, grid.getAdapter().getCount()); // the photo and the add tile

		// the upload refused (the login expired): send can be tapped again
		((EditText) writer.findViewById(R.id.input_message_text)).setText("新照片");
		// The test server invalidates this account's login before the send.
		Space.get("/test/expire?account=13800000002");
		writer.findViewById(R.id.set).performClick();
		Screens.idle(1500);
		// The refused upload shows the expired-login toast and leaves send enabled for another
		// try.
		assertEquals("登录已失效", ShadowToast.getTextOfLatestToast());
		assertTrue(writer.findViewById(R.id.set).isEnabled());
	}

	@Test
	public void aHeldVoiceIsRecordedAndPostedOnRelease() throws Exception {
		DynamicWriterVoiceActivity writer = write(false, R.id.send_voice_layout);
		View button = writer.findViewById(R.id.voice_image_btn);
		// The button is held for 2 s of emulated time between down and up.
		touch(button, MotionEvent.ACTION_DOWN);
		Screens.idle(2000);
		touch(button, MotionEvent.ACTION_UP);
		// Wall time around one pass of the main looper: releasing must not block the UI thread for
		// a second or more.
		long t = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the release held the UI", System.currentTimeMillis() - t < 1000);
		// The dialog stays up while the recording is being finished.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the recorder's 2 s to finish the file
		Screens.idle(4000);
		assertTrue(writer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
		JSONObject voice = newest(1);
		assertEquals(3, voice.getInt("content_type"));
		// A recording of about 2 s is expected to be between 1000 and 4000 bytes.
		int bytes = Space.get("/educloud_share/" + voice.getString("content")).length;
		assertTrue("voice of " + bytes + " bytes", bytes > 1000 && bytes < 4000);

		// it plays from the class space; a second tap while it plays stops the first
		DynamicListActivity feed = Screens.open(DynamicListActivity.getIntent(writer, "50200"));
		Screens.idle(1500);
		View play = Space.row(feed, 0).findViewById(R.id.voice_image);
		play.performClick();
		// Polls up to 100 times, 50 ms apart, until exactly one player exists.
		for (int i = 0; i < 100 && Screens.players() != 1; i++) Screens.idle(50);
		assertEquals(1, Screens.players());
		play.performClick();
		Screens.idle(500);
		// The second tap stops the first playback, so there is still only one player.
		assertEquals(1, Screens.players());
	}

	@Test
	public void atFifteenSecondsTheRecordingIsSentAndItsDialogCloses() throws Exception {
		DynamicWriterVoiceActivity writer = write(false, R.id.send_voice_layout);
		// The newest id before recording, or "" when the class has no dynamic yet.
		String before = Space.serverList(502, 1, 1).optJSONObject(0) == null ? "" : newest(1).getString("dynamic_id");
		View button = writer.findViewById(R.id.voice_image_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		// At 14 s the writer is still open; by 17 s it has finished, so the limit falls between
		// the two.
		Screens.idle(14000);
		assertFalse(writer.isFinishing());
		Screens.idle(3000);
		assertTrue(writer.isFinishing());
		// The recording dialog is closed when the limit sends the voice.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		touch(button, MotionEvent.ACTION_UP); // the finger comes up afterwards: nothing more to process
		Screens.idle(500);
		// The late release shows no dialog again.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		JSONObject voice = newest(1);
		assertFalse(before.equals(voice.getString("dynamic_id")));
		// A recording cut at the limit is at least 14000 bytes, against under 4000 for the 2 s
		// one.
		assertTrue(Space.get("/educloud_share/" + voice.getString("content")).length >= 14000);
	}
}
