// Part of the messaging SDK written for this app (the original SDK can't be had): the message transport, MQTT over Eclipse Paho.
package info.emm.messenger;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.ScheduledExecutorPingSender;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/*
 * Connects to tcp://<IMClient host>:<port> as user <account>, password <token id>, client id
 * <prefix><account>_<device id>, with a kept session (the broker holds QoS 1 messages while offline),
 * and subscribes to u/m/<prefix><account>/+ and g/m/<gid>/+ for each group conversation in ChatManager
 * (one made while connected is subscribed to at once).
 * Reports to IMClient: onConnect(0) once subscribed or onConnect(code) when the connection fails
 * (the CONNACK code 1..5, else Paho's reason code), onDisConnect(code) when the connection is lost
 * (then it connects anew at once, with the current token), onMessageArrival(topic, payload) and onPublishACK(message id).
 */
public class VYService extends Service {
	/**
	 * Daemon threads, so the transport's executors never keep the process alive once everything
	 * else has ended.
	 */
	private static final ThreadFactory daemonThreads = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "VYService");
			t.setDaemon(true);
			return t;
		}
	};
	// connects, disconnects and retries, in order; Paho's own threads come from pahoPool
	private static final ScheduledExecutorService netQueue = Executors.newSingleThreadScheduledExecutor(daemonThreads);
	/**
	 * Ten threads shared by Paho's network work and its ping sender for the single client.
	 */
	private static final ScheduledExecutorService pahoPool = Executors.newScheduledThreadPool(10, daemonThreads);
	private final MQtoolsBinder binder = new MQtoolsBinder();
	// one connection per process, whichever instance of the service started it
	private static volatile MqttAsyncClient client = null;
	/**
	 * True once a connect is started and false after disconnectServ; retryTask and connectFailed
	 * retry only while it is still true.
	 */
	private static volatile boolean wanted = false;

	public class MQtoolsBinder extends Binder {
		// Publishes with QoS 1: the MQTT message id (> 0), which IMClient.onPublishACK gets back on the
		// broker's PUBACK, or -1 when not connected.
		public int publishMessage(byte[] payload, String topic) {
			// The volatile field is read once, so a concurrent closeClient setting it to null
			// cannot slip in between the check and the publish.
			MqttAsyncClient c = client;
			if (c == null || !c.isConnected()) {
				return -1;
			}
			try {
				MqttMessage message = new MqttMessage(payload);
				message.setQos(1);
				// The token's message id is the one Paho later passes to deliveryComplete, which
				// lets IMClient match the PUBACK to this publish.
				return c.publish(topic, message).getMessageId();
			} catch (MqttException e) {
				FileLog.e("emm", e);
				return -1;
			}
		}

		public void disconnectServ() {
			// Queued on netQueue, so the disconnect runs after any connect or retry already
			// waiting there and never in the middle of one.
			netQueue.execute(new Runnable() {
				@Override
				public void run() {
					// Cleared before closing, so a retry scheduled earlier finds it false and does
					// nothing.
					wanted = false;
					closeClient();
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Publishes the binder to IMClient and then broadcasts, so a receiver of the broadcast can
		// already reach the binder through IMClient.
		IMClient.mqStarted = true;
		IMClient.getInstance().onVYServiceStarted(binder);
		sendBroadcast(new Intent(IMClient.getInstance().getServiceStartBroadcastAction()));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The connect runs on netQueue, so a repeated start command only reports the live
		// connection again or finds one under way.
		netQueue.execute(connectTask);
		// START_STICKY asks Android to recreate the service after it is killed, which runs
		// onStartCommand and connects again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Only queues the disconnect; IMClient loses the binder at once, while the close runs
		// later on netQueue.
		binder.disconnectServ();
		IMClient.mqStarted = false;
		IMClient.getInstance().onVYServiceStarted(null);
		super.onDestroy();
	}

	private final Runnable connectTask = new Runnable() {
		@Override
		public void run() {
			connect();
		}
	};

	private final Runnable retryTask = new Runnable() {
		@Override
		public void run() {
			// A disconnect may come in the 10 s between scheduling and running, so the flag is
			// checked again here.
			if (wanted) {
				connect();
			}
		}
	};

	private String self() {
		return IMClient.getInstance().getPrefix() + IMClient.getInstance().getAccount();
	}

	// On netQueue: starts a connection unless one for the same account is up (reported again) or under way.
	private void connect() {
		IMClient im = IMClient.getInstance();
		// Before IMClient is initialized or the client is activated, nothing connects, and wanted
		// stays as it was.
		if (!im.isInit() || !Utilities.clientActivated) {
			return;
		}
		// For example prefix "p", account "a" and device "d" give client id "pa_d"; a new account
		// or device gives a new id.
		String clientId = self() + "_" + Utilities.getDeviceID();
		// A client left from another account or device is closed first, so its session never
		// carries the new user's traffic.
		if (client != null && !client.getClientId().equals(clientId)) {
			closeClient();
		}
		// An existing client for this id is either connected, and its state is reported again, or
		// still connecting, and a second attempt is not started.
		if (client != null) {
			if (client.isConnected()) {
				im.onConnect(0);
			}
			return;
		}
		wanted = true;
		MqttAsyncClient c = null;
		try {
			c = new MqttAsyncClient("tcp://" + im.getHost() + ":" + im.getPort(), clientId,
					new MemoryPersistence(), new ScheduledExecutorPingSender(pahoPool), pahoPool);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName(im.getAccount());
			options.setPassword(im.getTokenId().toCharArray());
			// A kept session makes the broker remember the subscriptions and hold QoS 1 messages
			// that arrive while this client is offline.
			options.setCleanSession(false);
			// Reconnects are done by connectionLost instead, with a fresh token.
			options.setAutomaticReconnect(false);
			options.setConnectionTimeout(10);
			// Each client gets its own Callbacks holding that client, so events from a replaced
			// client can be recognised and ignored.
			c.setCallback(new Callbacks(c));
			// Set before connect returns, so a connect run during the handshake sees a client
			// under way and does not start another.
			client = c;
			im.setNetWorkStart(true);
			final MqttAsyncClient fc = c;
			c.connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					// Runs on a Paho thread; connectFailed moves the cleanup and the report onto
					// netQueue.
					connectFailed(fc, e);
				}
			});
		} catch (MqttException e) {
			// c is still null when the constructor itself threw, and connectFailed then closes
			// nothing.
			connectFailed(c, e);
		}
	}

	// Reports the failure, drops the client and, unless the broker refused the account, tries again in 10 s.
	private void connectFailed(final MqttAsyncClient c, Throwable e) {
		FileLog.e("emm", e);
		// A non-MQTT cause, or an MqttException with reason 0, is reported as
		// REASON_CODE_SERVER_CONNECT_ERROR, so the listener never sees 0 for a failure.
		int code = e instanceof MqttException ? ((MqttException) e).getReasonCode() : 0;
		final int rc = code != 0 ? code : MqttException.REASON_CODE_SERVER_CONNECT_ERROR;
		netQueue.execute(new Runnable() {
			@Override
			public void run() {
				// Closed only while it is still the current client, so a newer connection made in
				// the meantime is left alone.
				if (c != null && client == c) {
					closeClient();
				}
				IMClient.getInstance().onConnect(rc);
				// Paho's codes 4 (bad user name or password) and 5 (not authorized) are not
				// retried; any other code, such as a refused socket, retries in 10 s while wanted
				// holds.
				if (wanted && rc != MqttException.REASON_CODE_FAILED_AUTHENTICATION && rc != MqttException.REASON_CODE_NOT_AUTHORIZED) {
					netQueue.schedule(retryTask, 10, TimeUnit.SECONDS);
				}
			}
		});
	}

	// ChatManager calls this for a new group conversation: subscribes to its topic now if connected
	// (otherwise the next connection subscribes to it).
	static void subscribeGroup(String gid) {
		MqttAsyncClient c = client;
		if (c != null && c.isConnected()) {
			try {
				// QoS 1, and nothing waits for the grant; a failure is only logged, and the next
				// connection subscribes to the group again anyway.
				c.subscribe("g/m/" + gid + "/+", 1);
			} catch (MqttException e) {
				FileLog.e("emm", e);
			}
		}
	}

	// On netQueue.
	private static void closeClient() {
		MqttAsyncClient c = client;
		// Cleared first, so callbacks and failure handlers of the old client compare unequal and
		// do nothing.
		client = null;
		if (c == null) {
			return;
		}
		// With the callback removed, closing the client on purpose does not run connectionLost and
		// start a reconnect.
		c.setCallback(null);
		try {
			// No quiesce time and at most 1000 ms for the disconnect; errors here and in close are
			// ignored because the client is dropped either way.
			c.disconnectForcibly(0, 1000);
		} catch (MqttException e) {
		}
		try {
			c.close(true);
		} catch (MqttException e) {
		}
	}

	private class Callbacks implements MqttCallbackExtended {
		private final MqttAsyncClient c;

		Callbacks(MqttAsyncClient c) {
			this.c = c;
		}

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			// Topics for this account's one-to-one messages and for every group that ChatManager
			// knows at this moment.
			ArrayList<String> topics = new ArrayList<String>();
			topics.add("u/m/" + self() + "/+");
			for (String gid : ChatManager.getInstance().getGroupIds()) {
				topics.add("g/m/" + gid + "/+");
			}
			int[] qos = new int[topics.size()];
			// All subscriptions use QoS 1, matching the QoS used by publishMessage.
			java.util.Arrays.fill(qos, 1);
			try {
				c.subscribe(topics.toArray(new String[0]), qos, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken token) {
						// The connection counts as up for IMClient only once every topic is
						// granted.
						IMClient.getInstance().onConnect(0);
					}

					@Override
					public void onFailure(IMqttToken token, Throwable e) {
						FileLog.e("emm", e);
						// A connection that cannot subscribe is reported as a failed connect with
						// Paho's subscribe-failed code.
						IMClient.getInstance().onConnect(MqttException.REASON_CODE_SUBSCRIBE_FAILED);
					}
				});
			} catch (MqttException e) {
				FileLog.e("emm", e);
				IMClient.getInstance().onConnect(MqttException.REASON_CODE_SUBSCRIBE_FAILED);
			}
		}

		@Override
		public void connectionLost(Throwable cause) {
			FileLog.e("emm", cause);
			// A cause that is not an MqttException is reported as -1.
			IMClient.getInstance().onDisConnect(cause instanceof MqttException ? ((MqttException) cause).getReasonCode() : -1);
			// Paho's own reconnect would keep the old token and hide a refusal such as 4 (logged in on another device)
			netQueue.execute(new Runnable() {
				@Override
				public void run() {
					// Only the client this Callbacks belongs to is replaced; if it has already
					// been closed or superseded, nothing happens.
					if (client == c) {
						closeClient();
						// Once the old client is closed, connect finds none and starts a new one
						// with the token IMClient holds now.
						connect();
					}
				}
			});
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			String[] levels = topic.split("/");
			// A group topic reads g/m/<gid>/<sender>: for "g/m/7/pa" with self() "pa" the four
			// levels match and the message is dropped, while u/m/... topics always pass.
			if (levels.length == 4 && levels[0].equals("g") && levels[3].equals(self())) {
				return; // our own group message, echoed by the broker
			}
			IMClient.getInstance().onMessageArrival(topic, message.getPayload());
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// For QoS 1 this runs on the broker's PUBACK, with the id that publishMessage
			// returned.
			IMClient.getInstance().onPublishACK(token.getMessageId());
		}
	}
}
