// Replacement server standing in for the app's backend, which can't be had: ChatService's WebSocket on port 8010.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static server.Http.obj;

/**
 * ws://...:8010/im, text JSON (im/bean/* in the app). Client actions: {"action":"login","token":T} with a token
 * from 8009 /api/login (-> auth-success, then the friend list and any messages kept while offline);
 * {"action":"hb"} (the answer to the server's {"type":"hb"}, sent every minute);
 * {"action":"send","to":userId | "group_id":classId,"content_type":"txt|picture|audio","content":C}
 * (-> {"type":"message","from":{id,name},"content","content_type","timestamp","group_id"} to the other side).
 */
final class ImSocket extends WebSocketServer {
    /** The running instance, for ChatApi's pushes. */
    static volatile ImSocket instance;

    private final Store store;
    /** Authenticated connections -> user id. */
    final Map<WebSocket, Long> users = new ConcurrentHashMap<>();
    /** Messages for users who were offline, delivered at their next login. Guarded by store. */
    private final Map<Long, List<Object>> pending = new HashMap<>();
    /** User id -> heartbeat answers received. */
    final Map<Long, Integer> heartbeats = new ConcurrentHashMap<>();
    /** User id -> logins accepted. */
    final Map<Long, Integer> logins = new ConcurrentHashMap<>();
    private int noticeId;

    ImSocket(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        instance = this;
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "im-hb");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(() -> {
            for (WebSocket c : users.keySet()) hb(c);
        }, 60, 60, TimeUnit.SECONDS);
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
        String action = str(in, "action");
        if (action.equals("login")) {
            login(conn, str(in, "token"));
            return;
        }
        Long me = users.get(conn);
        if (me == null) {
            send(conn, obj("type", "error", "errorCode", 403, "erroMessage", "not logged in"));
            return;
        }
        switch (action) {
            case "hb":
                heartbeats.merge(me, 1, Integer::sum);
                break;
            case "send":
                relay(conn, me, in);
                break;
            default:
                break;
        }
    }

    private void login(WebSocket conn, String token) {
        synchronized (store) {
            Store.Account a = store.byToken(store.classTokens, token.isEmpty() ? null : token);
            if (a == null) {
                send(conn, obj("type", "error", "errorCode", 403, "erroMessage", "invalid token"));
                return;
            }
            users.put(conn, a.id);
            logins.merge(a.id, 1, Integer::sum);
            send(conn, obj("type", "auth-success"));
            List<Object> friends = new ArrayList<>(), classFriends = new ArrayList<>();
            for (Store.Account f : store.contactsOf(a)) friends.add(contact(f, 0, ""));
            for (Store.Clazz c : store.classesOf(a)) {
                for (Store.Account m : store.membersOf(c)) {
                    if (m.id != a.id) classFriends.add(contact(m, c.id, c.name));
                }
            }
            send(conn, obj("type", "friend", "friends", friends, "class_friends", classFriends));
            List<Object> kept = pending.remove(a.id);
            if (kept != null) for (Object m : kept) send(conn, m);
        }
    }

    /** Contact JSON (im/bean/Contact): type 1 teacher / 2 parent, status 1 online / 0 offline. */
    private Map<String, Object> contact(Store.Account a, long groupId, String groupName) {
        return obj("id", a.id, "name", a.name, "type", a.teacher() ? 1 : 2, "status", users.containsValue(a.id) ? 1 : 0,
                "group_id", groupId, "group_name", groupName, "avatar_url", a.avatar());
    }

    private void relay(WebSocket conn, long me, JsonObject in) {
        String type = str(in, "content_type"), content = str(in, "content");
        if (!type.equals("txt") && !type.equals("picture") && !type.equals("audio")) {
            send(conn, obj("type", "error", "errorCode", 400, "erroMessage", "bad content_type"));
            return;
        }
        synchronized (store) {
            Store.Account from = store.byId(me);
            List<Long> to = new ArrayList<>();
            long groupId = num(in, "group_id");
            if (groupId > 0) {
                Store.Clazz c = store.classById(groupId);
                if (c == null || !store.inClass(from, c)) {
                    send(conn, obj("type", "error", "errorCode", 404, "erroMessage", "unknown group"));
                    return;
                }
                for (Store.Account m : store.membersOf(c)) if (m.id != me) to.add(m.id);
            } else {
                Store.Account a = store.byId(num(in, "to"));
                if (a == null) {
                    send(conn, obj("type", "error", "errorCode", 404, "erroMessage", "unknown user"));
                    return;
                }
                to.add(a.id);
            }
            Map<String, Object> msg = obj("type", "message", "from", obj("id", from.id, "name", from.name),
                    "content", content, "content_type", type, "timestamp", System.currentTimeMillis(),
                    "group_id", groupId > 0 ? groupId : 0);
            for (long id : to) deliver(id, msg);
        }
    }

    /** To every connection of the user, or kept for the next login. Caller holds store. */
    private void deliver(long userId, Object msg) {
        boolean sent = false;
        for (Map.Entry<WebSocket, Long> e : users.entrySet()) {
            if (e.getValue() == userId && e.getKey().isOpen()) {
                send(e.getKey(), msg);
                sent = true;
            }
        }
        if (!sent) pending.computeIfAbsent(userId, k -> new ArrayList<>()).add(msg);
    }

    /** A news push (type top_detail or resources) to the user's connections; false if the user is not online. */
    boolean pushNotice(long userId, String type, String title, String content) {
        Map<String, Object> msg;
        synchronized (store) {
            msg = obj("type", type, "notice_id", String.valueOf(++noticeId), "title", title, "content", content,
                    "rosourcetime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        }
        return pushTo(userId, msg);
    }

    /** Sends {"type":"hb"} to the user's connections now; false if the user is not online. */
    boolean pushHeartbeat(long userId) {
        return pushTo(userId, obj("type", "hb"));
    }

    /** Closes the user's connections now, as a lost network would; false if the user is not online. */
    boolean drop(long userId) {
        boolean dropped = false;
        for (Map.Entry<WebSocket, Long> e : users.entrySet()) {
            if (e.getValue() == userId) {
                e.getKey().close();
                dropped = true;
            }
        }
        return dropped;
    }

    private boolean pushTo(long userId, Object msg) {
        boolean sent = false;
        for (Map.Entry<WebSocket, Long> e : users.entrySet()) {
            if (e.getValue() == userId && e.getKey().isOpen()) {
                send(e.getKey(), msg);
                sent = true;
            }
        }
        return sent;
    }

    private void hb(WebSocket conn) {
        if (conn.isOpen()) send(conn, obj("type", "hb"));
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(JsonObject in, String key) {
        try {
            return Long.parseLong(str(in, key).trim());
        } catch (NumberFormatException e) {
            return 0;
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
