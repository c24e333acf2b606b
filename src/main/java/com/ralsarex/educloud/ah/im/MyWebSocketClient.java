/*
 * Wraps a java_websocket client for one server URL and forwards its four connection events to at
 * most one listener. When no listener is set, events are dropped. The listener can be set or
 * cleared from any thread while the socket's own thread delivers events.
 */
package com.ralsarex.educloud.ah.im;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 聊天服务器的 WebSocket 连接：事件交给 WebSocketClientListener（在连接的线程里调用）
 */
public class MyWebSocketClient extends WebSocketClient {

	public interface WebSocketClientListener {
		void onOpen(ServerHandshake handShakeData);

		void onMessage(String message);

		void onClose(int code, String reason, boolean remote);

		void onError(Exception ex);
	}

	/**
	 * Volatile so that a listener set or cleared on another thread is seen by the socket thread at
	 * its next event.
	 */
	private volatile WebSocketClientListener mListener;

	/**
	 * Throws URISyntaxException before any connection exists when url is not a valid URI.
	 */
	public MyWebSocketClient(String url) throws URISyntaxException {
		super(new URI(url));
	}

	public void setWebSocketClientListener(WebSocketClientListener listener) {
		mListener = listener;
	}

	public void removeListener() {
		mListener = null;
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// Read once into a local so that a removeListener call between the null check and the call
		// cannot cause a NullPointerException; each callback below does the same.
		WebSocketClientListener l = mListener;
		if (l != null) {
			l.onOpen(handshakedata);
		}
	}

	@Override
	public void onMessage(String message) {
		WebSocketClientListener l = mListener;
		if (l != null) {
			l.onMessage(message);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		WebSocketClientListener l = mListener;
		if (l != null) {
			l.onClose(code, reason, remote);
		}
	}

	@Override
	public void onError(Exception ex) {
		WebSocketClientListener l = mListener;
		if (l != null) {
			l.onError(ex);
		}
	}
}
