/*
 * Shared helpers for the chat tests. login resets the SDK singleton, creates a ChatService under
 * Robolectric and registers its binder so the app's bindService receives it, then types the
 * credentials into the login screen and returns the main screen; stop destroys that service. Mq
 * and Im act as the other user, over the SDK's MQTT broker and over ChatService's WebSocket, each
 * collecting what arrives in a blocking queue read by next. waitFor and get poll the local test
 * server while the main looper runs.
 */
package com.ralsarex.educloud.ah.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.educloud.ah.activity.ChatActivity;
import com.ralsarex.educloud.ah.activity.MainActivity;
import com.ralsarex.educloud.ah.im.service.ChatService;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.Screens;
import com.ralsarex.educloud.ah.utils.Des3;

import info.emm.messenger.IMClient;
import info.emm.messenger.Utilities;
import info.emm.messenger.VYService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app's user logging in, and the other user's device: an MQTT client (the SDK) or a WebSocket client (ChatService). */
class Peers {

	/** The ChatService that Android would create when BaseApplication binds it. */
	static ServiceController<ChatService> service;

	/** Logs in through the login screen, as a new app process (the SDK's singleton starts logged out), and opens the main screen. */
	static MainActivity login(String account, String password, boolean teacher) {
		Application app = RuntimeEnvironment.getApplication();
		// Logs the SDK out first, so each login starts from the logged-out state of a fresh
		// process.
		IMClient.getInstance().logOut();
		service = Robolectric.buildService(ChatService.class).create();
		// Robolectric hands this binder to any bindService for ChatService, so the app binds the
		// service created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				service.get().onBind(new Intent(app, ChatService.class)));
		// The no-op listener ignores intermediate screens; the activity returned is the login
		// screen.
		Activity login = Screens.startApp(a -> { });
		login.findViewById(teacher ? R.id.rd_teacher : R.id.rd_parent).performClick();
		((EditText) login.findViewById(R.id.input_phone)).setText(account);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		login.findViewById(R.id.login).performClick();
		// Waits up to 15 s for the next activity, the main screen after a successful login.
		return Screens.openNext(15000);
	}

	/** Ends the test's ChatService (its reconnect worker and socket). */
	static void stop() {
		if (service != null) {
			// Cleared after destroying, so a second call from tearDown does nothing.
			service.destroy();
			service = null;
		}
	}

	/** Starts VYService (Robolectric does not on startService) and waits until the SDK is connected. */
	static void connectSdk() {
		// startCommand runs onStartCommand, which queues the connect on VYService's queue.
		Robolectric.buildService(VYService.class).create().startCommand(0, 1);
		waitFor("SDK connected", () -> IMClient.getInstance().isConnected());
	}

	static void waitFor(String what, BooleanSupplier done) {
		// The condition is checked first, so one that already holds returns at once; otherwise the
		// main looper runs in 50 ms steps until the 15 s limit fails the test with its name.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Screens.idle(50);
		}
	}

	/** The texts of the rows a list shows. */
	static String rows(ListView list, int textId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			sb.append('[').append(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText())
					.append(']');
		}
		return sb.toString();
	}

	/** Taps the conversation list's row whose name holds name, and shows the chat that it opens. */
	static ActivityController<ChatActivity> openRow(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Matches by substring, so the first row whose name contains the given text is tapped.
			if (((TextView) row.findViewById(R.id.buddy_name)).getText().toString().contains(name)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				// Builds ChatActivity from the intent the click started, waiting up to 3 s for it,
				// and setup takes it through create, start and resume.
				ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, Screens.nextStarted(3000)).setup();
				Screens.idle(100);
				return chat;
			}
		}
		// The failure lists every row name, which shows what the list held.
		throw new AssertionError("no row " + name + " in " + rows(list, R.id.buddy_name));
	}

	static int count(Cursor c) {
		int n = c.getCount();
		// Closes the cursor, so the caller passes a fresh query and does not use it afterwards.
		c.close();
		return n;
	}

	/** The other user's SDK: logged in over HTTP from its own device (checkuserpwd), then Paho on the broker, "1034_<id>". */
	static class Mq {
		final String account;
		final MqttClient client;
		final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

		Mq(long userId, String... topics) throws Exception {
			account = "1034_" + userId;
			// The password is MD5 of MD5(Des3 of the account) followed by MD5(lowercased account).
			String pwd = Utilities.MD5(Utilities.MD5(Des3.encode(account)) + Utilities.MD5(account.toLowerCase()));
			// The session id returned by checkuserpwd is used below as the MQTT password.
			String session = get("http://127.0.0.1:8801/ClientAPI/checkuserpwd?devicetype=0&deviceno=peer&account=" + account
					+ "&userpwd=" + pwd).getString("sessionid");
			// Client id account + "-peer" differs from the app's, so both users' clients can be
			// connected at once.
			client = new MqttClient("tcp://127.0.0.1:1883", account + "-peer", new MemoryPersistence());
			MqttConnectOptions o = new MqttConnectOptions();
			// A clean session starts with nothing queued from earlier runs.
			o.setCleanSession(true);
			o.setUserName(account);
			o.setPassword(session.toCharArray());
			client.connect(o);
			for (String t : topics) {
				// Every subscribed topic feeds the same queue, in arrival order.
				client.subscribe(t, 1, (topic, m) -> received.add(m.getPayload()));
			}
		}

		/** A text message as the SDK packs it: [1, 0, chatType, from, to, utf8, msgtime]. */
		void sendText(String to, int chatType, String text) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Packer p = new MessagePack().createPacker(out);
			p.writeArrayBegin(7);
			// Version 1, type 0 (text), chat type, sender, receiver, UTF-8 body bytes and the send
			// time, matching the seven-element header.
			p.write(1).write(0).write(chatType).write(account).write(to).write(text.getBytes("UTF-8"))
					.write(System.currentTimeMillis());
			p.writeArrayEnd();
			// For example to "1034_2001" from "1034_1001" gives "u/m/1034_2001/1034_1001", the
			// one-to-one topic VYService subscribes to as u/m/<self>/+.
			String topic = chatType == 1 ? "g/m/" + to + "/" + account : "u/m/" + to + "/" + account;
			client.publish(topic, new MqttMessage(out.toByteArray()));
		}

		/** A one-to-one voice (1) or picture (2) as the SDK packs it: [1, type, 0, from, to, "", msgtime, [attachment]]. */
		void sendAttachment(String to, int type, Object... attachment) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Packer p = new MessagePack().createPacker(out);
			p.writeArrayBegin(8);
			// The body is empty; the content travels in the nested attachment array.
			p.write(1).write(type).write(0).write(account).write(to).write(new byte[0]).write(System.currentTimeMillis());
			p.writeArrayBegin(attachment.length);
			for (Object o : attachment) {
				p.write(o);
			}
			p.writeArrayEnd();
			p.writeArrayEnd();
			// Attachments go only to one-to-one topics.
			client.publish("u/m/" + to + "/" + account, new MqttMessage(out.toByteArray()));
		}

		/** The next payload, unpacked; fails after 10 s. */
		Value[] next() throws Exception {
			// Null after 10 s makes assertNotNull fail with "no MQTT message".
			byte[] b = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no MQTT message", b);
			ArrayValue a = new MessagePack().read(b).asArrayValue();
			return a.getElementArray();
		}

		void close() throws Exception {
			client.disconnect();
			client.close();
		}
	}

	/** The other user's ChatService: a WebSocket logged in with its class token. */
	static class Im extends WebSocketClient {
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Im(long userId) throws Exception {
			super(new URI("ws://127.0.0.1:8010/im"));
			// Gets the peer's token over HTTP from the login API before opening the socket.
			InputStream in = new URL("http://127.0.0.1:8009/api/login?userid=" + userId).openStream();
			String token = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("token");
			in.close();
			assertTrue(connectBlocking());
			send(new JSONObject().put("action", "login").put("token", token).toString());
			// Messages received before auth-success are skipped by next.
			assertEquals("auth-success", next("auth-success").getString("type"));
		}

		/** The next message of the type, skipping others; fails after 10 s. */
		JSONObject next(String type) throws Exception {
			// Messages of other types taken off the queue while waiting are discarded, so a later
			// call cannot find them.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// Short polls let the 10 s deadline be checked between messages.
				JSONObject o = received.poll(200, TimeUnit.MILLISECONDS);
				if (o != null && type.equals(o.optString("type"))) {
					return o;
				}
			}
			throw new AssertionError("no " + type + " message");
		}

		@Override
		public void onOpen(ServerHandshake h) {
		}

		@Override
		public void onMessage(String message) {
			// Runs on the WebSocket's thread; a message that is not JSON throws there and never
			// reaches the queue.
			try {
				received.add(new JSONObject(message));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	/** GET a test URL on the replacement server, as JSON. */
	static JSONObject get(String url) throws Exception {
		// The stream is always closed, and a body that is not a JSON object throws.
		InputStream in = new URL(url).openStream();
		try {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} finally {
			in.close();
		}
	}
}
