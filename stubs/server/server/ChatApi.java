// Replacement server standing in for the app's backend, which can't be had: chat uploads and pushes on port 8801.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static server.Http.obj;

/**
 * In front of {@link MainApi} on 8801, for what needs a multipart body or a plain reply:
 * POST /ClientAPI/uploadfile (the IM SDK's FileLoader, field {@code file}) -> the file's path relative to the host,
 * or "0" on failure; multipart {@code commandtype=sendMessageAttachment} (ChatService, fields {@code fileupload}
 * and {@code token}) -> {"ret":0,"path":absolute URL}; GET /files/<name> -> an uploaded file. For tests, as the
 * news publisher: GET /test/impush?userid=N&type=top_detail|resources|hb[&title=..&content=..] pushes to the user's
 * chat connections (type=close closes them), and GET /test/imstate?userid=N -> {"online","heartbeats","logins"}. Everything else goes to MainApi.
 */
final class ChatApi implements HttpHandler {
    private final Store store;
    private final HttpHandler next;
    /** Uploaded files by name. Guarded by itself. */
    private final Map<String, byte[]> files = new HashMap<>();

    ChatApi(Store store, HttpHandler next) {
        this.store = store;
        this.next = next;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (path.startsWith("/files/")) {
            byte[] data;
            synchronized (files) {
                data = files.get(path.substring("/files/".length()));
            }
            if (data == null) Http.notFound(ex);
            else Http.send(ex, 200, "application/octet-stream", data);
            return;
        }
        if (path.startsWith("/test/im")) {
            Map<String, String> p = Http.params(ex);
            Http.json(ex, 200, test(path, p));
            return;
        }
        if (type == null || !type.startsWith("multipart/form-data")) {
            next.handle(ex);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> text = new HashMap<>();
        Map<String, Upload> uploads = new HashMap<>();
        parse(type, body, text, uploads);
        if (path.equals("/ClientAPI/uploadfile")) {
            Upload u = uploads.get("file");
            byte[] reply = (u == null ? "0" : "/files/" + keep(u)).getBytes(StandardCharsets.UTF_8);
            Http.send(ex, 200, "text/plain; charset=utf-8", reply);
            return;
        }
        if ("sendMessageAttachment".equals(text.get("commandtype"))) {
            Store.Account me;
            synchronized (store) {
                me = store.byToken(store.tokens, text.get("token"));
            }
            Upload u = uploads.get("fileupload");
            Object reply = me == null ? MainApi.err(-10000, "登录已失效")
                    : u == null ? MainApi.err(1, "没有文件")
                    : obj("ret", 0, "path", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + keep(u));
            Http.json(ex, 200, reply);
            return;
        }
        ex.setStreams(new ByteArrayInputStream(body), null);
        next.handle(ex);
    }

    private Object test(String path, Map<String, String> p) {
        ImSocket im = ImSocket.instance;
        long userId;
        try {
            userId = Long.parseLong(p.getOrDefault("userid", ""));
        } catch (NumberFormatException e) {
            return obj("ret", 1, "msg", "userid");
        }
        if (path.equals("/test/imstate")) {
            return obj("ret", 0, "online", im.users.containsValue(userId), "heartbeats", im.heartbeats.getOrDefault(userId, 0),
                    "logins", im.logins.getOrDefault(userId, 0));
        }
        String t = p.getOrDefault("type", "");
        boolean sent;
        if (t.equals("hb")) sent = im.pushHeartbeat(userId);
        else if (t.equals("top_detail") || t.equals("resources")) sent = im.pushNotice(userId, t, p.getOrDefault("title", ""), p.getOrDefault("content", ""));
        else if (t.equals("close")) sent = im.drop(userId);
        else return obj("ret", 1, "msg", "type");
        return obj("ret", sent ? 0 : 1);
    }

    private String keep(Upload u) {
        String name = Store.randomHex(8) + "_" + u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        synchronized (files) {
            files.put(name, u.data);
        }
        return name;
    }

    static final class Upload {
        String filename;
        byte[] data;
    }

    /** multipart/form-data: text fields into text, file fields (with a filename) into uploads. */
    static void parse(String contentType, byte[] body, Map<String, String> text, Map<String, Upload> uploads) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2; // CRLF before the delimiter
            String name = attr(head, "name"), filename = attr(head, "filename");
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (name != null) {
                if (filename != null) {
                    Upload u = new Upload();
                    u.filename = filename;
                    u.data = data;
                    uploads.put(name, u);
                } else {
                    text.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] sub, int from) {
        outer:
        for (int i = from; i <= a.length - sub.length; i++) {
            for (int j = 0; j < sub.length; j++) if (a[i + j] != sub[j]) continue outer;
            return i;
        }
        return -1;
    }
}
