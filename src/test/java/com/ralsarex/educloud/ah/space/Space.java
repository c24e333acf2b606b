/*
 * Helpers shared by the class-space tests. openFeed logs in, looks up the class's conversation row
 * in Ws.ThreadTable and opens DynamicListActivity with that row's buddy_id. list, row and text
 * read what the feed shows. command, serverList and get ask the local test server over HTTP, using
 * the access token of whoever logged in last, so server checks see the same user as the screen.
 * That means openFeed (or another login) has to run before any server query.
 */
package com.ralsarex.educloud.ah.space;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.DynamicListActivity;
import com.ralsarex.educloud.ah.app.BaseApplication;
import com.ralsarex.educloud.ah.im.provider.Ws;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.LoginAs;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.ui.widget.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Steps the class-space tests share: the way in from the conversation list, and what the server holds. */
class Space {

	/** Logs in, then opens the class space as its row in the conversation list does (buddy_id = class id * 100). */
	static DynamicListActivity openFeed(String account, String password, boolean teacher, long classId) {
		ChatServiceDouble.install(); // chat is not this area's: the service is stood in for
		Activity main = LoginAs.login(account, password, teacher);
		Screens.idle(1500);
		// For class 501 the query looks for buddy_id "50100" among this account's threads of
		// msg_type 10.
		Cursor c = main.getContentResolver().query(Ws.ThreadTable.CONTENT_URI, new String[] { "buddy_id" },
				"account_name=? and msg_type=10 and buddy_id=?", new String[] { account, String.valueOf(classId * 100) }, null);
		// A missing row leaves buddyId null, and the assertion then names the class.
		String buddyId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		assertNotNull("class space row of class " + classId, buddyId);
		// The feed is opened with the id exactly as stored in the thread row.
		DynamicListActivity feed = Screens.open(DynamicListActivity.getIntent(main, buddyId));
		Screens.idle(1500);
		return feed;
	}

	/** The intent as the system hands it to the activity it starts: its extras parceled, so copied. */
	static Intent parceled(Intent intent) {
		// The intent is written into the parcel, then read back from position 0, so the copy
		// shares no extras objects with the original.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		// The parcel is recycled only after the copy has been read out of it.
		p.recycle();
		return copy;
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.base_pull_list)).getRefreshableView();
	}

	/** The row view of adapter position i, laid out as the list shows it. */
	static View row(Activity a, int i) {
		ListView list = list(a);
		// Adding the header count makes i count data rows only; for example, i = 0 with one header
		// asks the adapter for position 1.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A class-space command sent with the logged-in user's token, the reply as JSON. */
	static JSONObject command(String... kv) throws Exception {
		// The token goes in as it is; only the values are URL-encoded as UTF-8, and the keys are
		// not.
		StringBuilder q = new StringBuilder("/classSpace/module/terminalTYPT/terminalTYPT?token=")
				.append(BaseApplication.getInstance().getAccessToken());
		// kv is read as key, value pairs; with an odd length, kv[i + 1] throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(get(q.toString()), StandardCharsets.UTF_8));
	}

	/** The server's newest dynamics (type 1) or notices (type 2) of a class, as the user sees them. */
	static JSONArray serverList(long classId, int type, int size) throws Exception {
		// The reply's "list" array is returned; page_size caps how many entries it holds.
		return command("commandtype", "getClassSpaceList", "clazz_id", String.valueOf(classId), "type",
				String.valueOf(type), "dynamic_id", "0", "page_size", String.valueOf(size)).getJSONArray("list");
	}

	static byte[] get(String pathAndQuery) throws Exception {
		// Goes to the local test server; for an error status, HttpURLConnection.getInputStream
		// throws an IOException.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8801" + pathAndQuery).openConnection();
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo copies the whole body before the connection is released in finally, which
			// runs on failure as well.
			in.transferTo(out);
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
