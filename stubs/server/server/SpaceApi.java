// Replacement server standing in for the app's backend, which can't be had: the class space (dynamics, notices, praises, comments, uploads) on port 8801.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.Http.obj;

/**
 * In front of {@link MainApi} on 8801 (the app's SERVER_URL, form or multipart, token in form param {@code token}):
 * getClassSpaceList (clazz_id, type 1 all / 2 notices, dynamic_id 0 or the last id shown, page_size; newest first),
 * praisedynamic (id, type 0 praise / -1 undo), senddynamicmsg (type 1 text / 2 pictures with uploadimage "p1,p2" /
 * 4 comment on dynamic id; notice_sync 0 makes it a notice), senddynamicattachment (multipart fileupload; type 1 a
 * picture -> path, type 2 a voice -> a new voice dynamic), and GET /educloud_share/<path> -> an uploaded file.
 * Seed: the "space" key of the seed file, each class's dynamics. Everything else goes on to MainApi.
 */
final class SpaceApi implements HttpHandler {

    static final class Dyn {
        long id, clazz, userid;
        int contentType = 1;
        boolean notice;
        String content = "", time = "";
        List<String> images = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Long> praises = new ArrayList<>();
    }

    static final class Comment {
        long id, userid;
        String content;
    }

    private final Store store;
    private final HttpHandler next;
    /** Uploaded files by path under /educloud_share/. Guarded by the store. */
    private final Map<String, byte[]> files = new HashMap<>();

    SpaceApi(Store store, HttpHandler next) {
        this.store = store;
        this.next = next;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/educloud_share/")) {
            byte[] data;
            synchronized (store) {
                data = files.get(path.substring("/educloud_share/".length()));
            }
            if (data == null) Http.notFound(ex);
            else Http.send(ex, 200, path.endsWith(".spx") ? "audio/ogg" : "image/jpeg", data);
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        Map<String, ChatApi.Upload> uploads = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            ChatApi.parse(type, body, p, uploads);
        } else {
            ex.setStreams(new ByteArrayInputStream(body), null);
            p = Http.params(ex);
        }
        String cmd = p.getOrDefault("commandtype", "");
        if (!cmd.equals("getClassSpaceList") && !cmd.equals("praisedynamic") && !cmd.equals("senddynamicmsg")
                && !cmd.equals("senddynamicattachment")) {
            ex.setStreams(new ByteArrayInputStream(body), null);
            next.handle(ex);
            return;
        }
        Object reply;
        synchronized (store) {
            Store.Account me = store.byToken(store.tokens, p.get("token"));
            if (me == null) reply = MainApi.err(-10000, "登录已失效");
            else if (cmd.equals("getClassSpaceList")) reply = list(me, p);
            else if (cmd.equals("praisedynamic")) reply = praise(me, p);
            else if (cmd.equals("senddynamicmsg")) reply = send(me, p);
            else reply = attachment(me, p, uploads.get("fileupload"));
        }
        Http.json(ex, 200, reply);
    }

    private static long number(Map<String, String> p, String key, long otherwise) {
        try {
            return Long.parseLong(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", 1, "desc", "成功");
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The caller's class, or null if it isn't one of theirs. */
    private Store.Clazz myClass(Store.Account me, long clazzId) {
        Store.Clazz c = store.classById(clazzId);
        return c != null && store.inClass(me, c) ? c : null;
    }

    private Dyn find(Store.Account me, Map<String, String> p) {
        long id = number(p, "id", -1);
        for (Dyn d : store.space) {
            if (d.id == id && myClass(me, d.clazz) != null) return d;
        }
        return null;
    }

    /** As the app names people in the class space: a parent by the first child, "<child>的家长". */
    private String name(long userId) {
        Store.Account a = store.byId(userId);
        return a.teacher() || a.children.isEmpty() ? a.name : a.children.get(0).name + "的家长";
    }

    private Map<String, Object> json(Dyn d, Store.Account me) {
        Store.Account author = store.byId(d.userid);
        List<Object> images = new ArrayList<>(), comments = new ArrayList<>(), praises = new ArrayList<>();
        for (String image : d.images) images.add(obj("image", image, "type", 1));
        for (Comment c : d.comments) {
            comments.add(obj("c_id", String.valueOf(c.id), "user_id", String.valueOf(c.userid),
                    "user_name", name(c.userid), "content", c.content, "ocommentlist", null));
        }
        for (long uid : d.praises) praises.add(obj("user_id", String.valueOf(uid), "user_name", name(uid)));
        return obj("dynamic_id", String.valueOf(d.id), "userid", String.valueOf(d.userid), "name", name(d.userid),
                "avatar", "header/" + d.userid + ".jpg", "role", author.type, "type", d.notice ? 2 : 1, "time", d.time,
                "content", d.content, "content_type", d.contentType, "commentnum", d.comments.size(),
                "praisednum", d.praises.size(), "ispriased", d.praises.contains(me.id) ? 0 : -1,
                "imagelist", images, "commentlist", comments, "priasedlist", praises);
    }

    private Object list(Store.Account me, Map<String, String> p) {
        Store.Clazz c = myClass(me, number(p, "clazz_id", -1));
        if (c == null) return MainApi.err(2, "不是本班成员");
        long last = number(p, "dynamic_id", 0), size = number(p, "page_size", 10);
        boolean notices = number(p, "type", 1) == 2;
        List<Dyn> all = new ArrayList<>(store.space);
        all.sort((a, b) -> Long.compare(b.id, a.id));
        List<Object> list = new ArrayList<>();
        for (Dyn d : all) {
            if (d.clazz == c.id && (!notices || d.notice) && (last <= 0 || d.id < last) && list.size() < size) {
                list.add(json(d, me));
            }
        }
        return ok("list", list);
    }

    private Object praise(Store.Account me, Map<String, String> p) {
        Dyn d = find(me, p);
        if (d == null) return MainApi.err(2, "动态不存在");
        d.praises.remove(me.id);
        if (number(p, "type", 0) == 0) d.praises.add(me.id);
        return ok();
    }

    private Dyn add(Store.Account me, Store.Clazz c, int contentType, String content, Map<String, String> p) {
        Dyn d = new Dyn();
        for (Dyn o : store.space) d.id = Math.max(d.id, o.id);
        d.id++;
        d.clazz = c.id;
        d.userid = me.id;
        d.contentType = contentType;
        d.content = content;
        d.notice = number(p, "notice_sync", -1) == 0;
        d.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        store.space.add(d);
        return d;
    }

    private Object send(Store.Account me, Map<String, String> p) {
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) return MainApi.err(2, "内容不能为空");
        long type = number(p, "type", 1);
        if (type == 4) {
            Dyn d = find(me, p);
            if (d == null) return MainApi.err(2, "动态不存在");
            Comment c = new Comment();
            for (Dyn o : store.space) for (Comment oc : o.comments) c.id = Math.max(c.id, oc.id);
            c.id++;
            c.userid = me.id;
            c.content = content;
            d.comments.add(c);
            return ok("comment_id", String.valueOf(c.id));
        }
        Store.Clazz c = myClass(me, number(p, "clazz_id", -1));
        if (c == null) return MainApi.err(2, "不是本班成员");
        if (type != 1 && type != 2) return MainApi.err(2, "type");
        List<String> images = new ArrayList<>();
        for (String image : p.getOrDefault("uploadimage", "").split(",")) {
            if (!image.trim().isEmpty()) images.add(image.trim());
        }
        if (type == 2 && images.isEmpty()) return MainApi.err(2, "没有图片");
        Dyn d = add(me, c, (int) type, content, p);
        d.images = images;
        return ok("dynamic_id", String.valueOf(d.id));
    }

    private Object attachment(Store.Account me, Map<String, String> p, ChatApi.Upload file) {
        Store.Clazz c = myClass(me, number(p, "clazz_id", -1));
        if (c == null) return MainApi.err(2, "不是本班成员");
        if (file == null || file.data.length == 0) return MainApi.err(2, "没有文件");
        long type = number(p, "type", 1);
        String path = (type == 2 ? "voice/" : "image/") + Store.randomHex(8) + "_"
                + file.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, file.data);
        if (type == 2) add(me, c, 3, path, p);
        return ok("path", path);
    }
}
