// Replacement server standing in for the app's backend, which can't be had: ChatService's WebSocket on port 8010.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static server.Http.obj;

/** ws://...:8010/im, text JSON. {"action":"login","token":T} with a token from 8009 /api/login; {"action":"hb"}. */
final class ImSocket extends WebSocketServer {
    private final Store store;
    /** Authenticated connections -> user id. */
    final Map<WebSocket, Long> users = new ConcurrentHashMap<>();

    ImSocket(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.equals("/im") && !path.startsWith("/im?")) conn.close(1008, "unknown path " + path);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject in;
        try {
            in = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            send(conn, obj("type", "error", "errorCode", 400, "erroMessage", "bad json"));
            return;
        }
        String action = in.has("action") ? in.get("action").getAsString() : "";
        switch (action) {
            case "login": {
                String token = in.has("token") && !in.get("token").isJsonNull() ? in.get("token").getAsString() : null;
                Store.Account a;
                synchronized (store) {
                    a = store.byToken(store.classTokens, token);
                }
                if (a == null) {
                    send(conn, obj("type", "error", "errorCode", 403, "erroMessage", "invalid token"));
                } else {
                    users.put(conn, a.id);
                    send(conn, obj("type", "auth-success"));
                }
                break;
            }
            default: // "hb" and anything not handled yet: no answer
                break;
        }
    }

    private static void send(WebSocket conn, Object reply) {
        conn.send(Http.GSON.toJson(reply));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        users.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
