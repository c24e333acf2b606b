// Replacement server standing in for the app's backend, which can't be had: class discussions (posts, comments,
// forwards, praises and the pictures and voice files posted with them).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.Http.obj;

/**
 * The app's task/network discussion commands (token in {@code extend}). Replies are {@code {"result":1,"desc":..}}
 * plus data (keys as data/Discuss, Comment, Forward read them); a refusal is {@code result} 0 with the reason in
 * {@code desc}. Files posted are served at {@link #FILES}{@code <name>}.
 */
final class DiscussApi {
    static final String FILES = "/classSpace/upload/discuss/";
    private static final String FILE_URL = "http://edu.example:8801" + FILES;

    /** Seed key "discuss". Comments and forwards name their post in {@code post}; a forward is a post with forwardOf. */
    static final class Data {
        List<Post> posts = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        /** the last id given, so that a deleted post's id is not given again */
        transient long lastId;
        /** name -> bytes of the pictures and voice files posted */
        transient Map<String, byte[]> files = new HashMap<>();
    }

    static final class Post {
        long id, clazz, user, forwardOf;
        String content = "", created_at = "", image = "", voice = "";
        List<Long> praisedBy = new ArrayList<>();
    }

    static final class Comment {
        long id, post, user;
        String content = "", created_at = "";
    }

    private final Store store;

    DiscussApi(Store store) {
        this.store = store;
    }

    void register(Map<String, MainApi.Authed> extended) {
        extended.put("getdiscusslist", this::list);
        extended.put("getdiscussdetail", this::detail);
        extended.put("getdiscusscommentlist", this::comments);
        extended.put("getdiscussreforwardlist", this::forwards);
        extended.put("adddiscusscomment", this::addComment);
        extended.put("adddiscusscommentfile", this::addComment);
        extended.put("adddiscuss", this::add);
        extended.put("adddiscussfile", this::add);
        extended.put("discusspic", this::picture);
        extended.put("deletediscuss", this::delete);
        extended.put("praisediscuss", this::praise);
    }

    private Data data() {
        return store.discuss;
    }

    private static Map<String, Object> refuse(String desc) {
        return obj("result", 0, "desc", desc);
    }

    private static Map<String, Object> ok(String desc) {
        return obj("result", 1, "desc", desc);
    }

    private static long num(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private long nextId() {
        long id = data().lastId + 1;
        for (Post x : data().posts) id = Math.max(id, x.id + 1);
        for (Comment x : data().comments) id = Math.max(id, x.id + 1);
        return id;
    }

    private long newId() {
        return data().lastId = nextId();
    }

    private Post post(long id) {
        for (Post x : data().posts) if (x.id == id) return x;
        return null;
    }

    /** The post if it exists and me is in its class, else null. */
    private Post visible(Store.Account me, long id) {
        Post x = post(id);
        Store.Clazz c = x == null ? null : store.classById(x.clazz);
        return c != null && store.inClass(me, c) ? x : null;
    }

    private String name(long user) {
        Store.Account a = store.byId(user);
        return a == null ? "" : a.name;
    }

    private static String url(String file) {
        return file.isEmpty() ? "" : FILE_URL + file;
    }

    private int commentCount(Post x) {
        int n = 0;
        for (Comment c : data().comments) if (c.post == x.id) n++;
        return n;
    }

    /** The post's keys (data/Discuss), with the forwarded post under the o-keys (o_id 0 when none). */
    private Map<String, Object> json(Post x, Store.Account me) {
        Map<String, Object> m = obj("id", x.id, "user_id", x.user, "user_name", name(x.user), "created_at", x.created_at,
                "content", x.content, "comment_count", commentCount(x), "praise_count", x.praisedBy.size(),
                "ispraise", x.praisedBy.contains(me.id) ? 1 : 0, "image_url", url(x.image), "video", url(x.voice));
        Post o = x.forwardOf == 0 ? null : post(x.forwardOf);
        m.put("o_id", o == null ? 0 : o.id);
        m.put("ouser_id", o == null ? 0 : o.user);
        m.put("ouser_name", o == null ? "" : name(o.user));
        m.put("ocreated_at", o == null ? "" : o.created_at);
        m.put("ocontent", o == null ? "" : o.content);
        m.put("oimage_url", o == null ? "" : url(o.image));
        m.put("ovideo", o == null ? "" : url(o.voice));
        return m;
    }

    /** Newest first; msgid > 0 asks for those older than it (smaller id); page_size at most. */
    private static <T> List<T> page(List<T> newestFirst, java.util.function.ToLongFunction<T> id, Map<String, String> p) {
        long before = num(p, "msgid");
        long size = num(p, "page_size");
        List<T> out = new ArrayList<>();
        for (T t : newestFirst) {
            if (size > 0 && out.size() >= size) break;
            if (before <= 0 || id.applyAsLong(t) < before) out.add(t);
        }
        return out;
    }

    // clazz_id, msgid, page_size
    private Object list(Store.Account me, Map<String, String> p) {
        Store.Clazz c = store.classById(num(p, "clazz_id"));
        if (c == null || !store.inClass(me, c)) return refuse("不是该班级成员");
        List<Post> mine = new ArrayList<>();
        for (Post x : data().posts) if (x.clazz == c.id) mine.add(x);
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        List<Object> msglist = new ArrayList<>();
        for (Post x : page(mine, x -> x.id, p)) msglist.add(json(x, me));
        Map<String, Object> reply = ok("成功");
        reply.put("msglist", msglist);
        return reply;
    }

    // discuss_id
    private Object detail(Store.Account me, Map<String, String> p) {
        Post x = visible(me, num(p, "discuss_id"));
        if (x == null) return refuse("该讨论已删除");
        Map<String, Object> reply = ok("成功");
        reply.putAll(json(x, me));
        return reply;
    }

    // id, msgid, page_size
    private Object comments(Store.Account me, Map<String, String> p) {
        Post x = visible(me, num(p, "id"));
        if (x == null) return refuse("该讨论已删除");
        List<Comment> all = new ArrayList<>();
        for (Comment c : data().comments) if (c.post == x.id) all.add(c);
        all.sort((a, b) -> Long.compare(b.id, a.id));
        List<Object> msglist = new ArrayList<>();
        for (Comment c : page(all, c -> c.id, p)) {
            Store.Account a = store.byId(c.user);
            msglist.add(obj("id", c.id, "user_name", name(c.user), "created_at", c.created_at,
                    "user_image", a == null ? "" : a.avatar(), "content", c.content));
        }
        Map<String, Object> reply = ok("成功");
        reply.put("msglist", msglist);
        return reply;
    }

    // id, msgid, page_size: the posts that forward this one
    private Object forwards(Store.Account me, Map<String, String> p) {
        Post x = visible(me, num(p, "id"));
        if (x == null) return refuse("该讨论已删除");
        List<Post> all = new ArrayList<>();
        for (Post f : data().posts) if (f.forwardOf == x.id) all.add(f);
        all.sort((a, b) -> Long.compare(b.id, a.id));
        List<Object> msglist = new ArrayList<>();
        for (Post f : page(all, f -> f.id, p)) {
            Store.Account a = store.byId(f.user);
            msglist.add(obj("user_name", name(f.user), "created_at", f.created_at,
                    "image_url", a == null ? "" : a.avatar(), "content", f.content));
        }
        Map<String, Object> reply = ok("成功");
        reply.put("msglist", msglist);
        return reply;
    }

    /** Keeps an uploaded file part under a new name with the upload's extension; "" if there is none. */
    private String keep(Map<String, String> p, String prefix) {
        String bytes = p.get("fileupload");
        if (bytes == null || bytes.isEmpty()) return "";
        String original = p.getOrDefault("fileupload.filename", "");
        int dot = original.lastIndexOf('.');
        String name = prefix + nextId() + "_" + data().files.size() + (dot < 0 ? "" : original.substring(dot));
        data().files.put(name, bytes.getBytes(StandardCharsets.ISO_8859_1));
        return name;
    }

    // adddiscusscomment: id, content, clazz_id, username, forwardflag; adddiscusscommentfile: the same with the file
    // (fileupload, type, filename) in place of content.
    private Object addComment(Store.Account me, Map<String, String> p) {
        Post x = visible(me, num(p, "id"));
        if (x == null) return refuse("该讨论已删除");
        String content = p.getOrDefault("content", "").trim();
        if (p.containsKey("fileupload")) {
            String file = keep(p, "c");
            if (file.isEmpty()) return refuse("文件为空");
            content = "[语音] " + url(file);
        }
        if (content.isEmpty()) return refuse("评论内容不能为空");
        Comment c = new Comment();
        c.id = newId();
        c.post = x.id;
        c.user = me.id;
        c.content = content;
        c.created_at = now();
        data().comments.add(c);
        return ok("评论成功");
    }

    // clazz_id, fileupload -> picname, the name adddiscuss's picpath then gives.
    private Object picture(Store.Account me, Map<String, String> p) {
        Store.Clazz c = store.classById(num(p, "clazz_id"));
        if (c == null || !store.inClass(me, c)) return refuse("不是该班级成员");
        String file = keep(p, "p");
        if (file.isEmpty()) return refuse("图片为空");
        Map<String, Object> reply = ok("上传成功");
        reply.put("picname", file);
        return reply;
    }

    // adddiscuss: clazz_id, content, picpath (a picname or ""), o_id (the post forwarded, 0 none), username;
    // adddiscussfile: clazz_id, o_id, type (1 picture, 2 voice), filename, fileupload.
    private Object add(Store.Account me, Map<String, String> p) {
        Store.Clazz c = store.classById(num(p, "clazz_id"));
        if (c == null || !store.inClass(me, c)) return refuse("不是该班级成员");
        Post x = new Post();
        x.content = p.getOrDefault("content", "").trim();
        x.image = p.getOrDefault("picpath", "").trim();
        if (!x.image.isEmpty() && !data().files.containsKey(x.image)) return refuse("图片不存在");
        if (p.containsKey("fileupload")) {
            String file = keep(p, "f");
            if (file.isEmpty()) return refuse("文件为空");
            if ("1".equals(p.get("type"))) x.image = file;
            else x.voice = file;
        }
        long oid = num(p, "o_id");
        if (oid > 0) {
            Post o = post(oid);
            if (o == null || o.clazz != c.id) return refuse("原讨论已删除");
            x.forwardOf = o.id;
        }
        if (x.content.isEmpty() && x.image.isEmpty() && x.voice.isEmpty() && x.forwardOf == 0) return refuse("内容不能为空");
        x.id = newId();
        x.clazz = c.id;
        x.user = me.id;
        x.created_at = now();
        data().posts.add(x);
        return ok("发表成功");
    }

    // id: only the author deletes a post; its comments go with it.
    private Object delete(Store.Account me, Map<String, String> p) {
        Post x = visible(me, num(p, "id"));
        if (x == null) return refuse("该讨论已删除");
        if (x.user != me.id) return refuse("只能删除自己的讨论");
        data().posts.remove(x);
        data().comments.removeIf(c -> c.post == x.id);
        return ok("删除成功");
    }

    // id, type 0 praise / -1 take it back
    private Object praise(Store.Account me, Map<String, String> p) {
        Post x = visible(me, num(p, "id"));
        if (x == null) return refuse("该讨论已删除");
        String type = p.getOrDefault("type", "");
        if (type.equals("0")) {
            if (x.praisedBy.contains(me.id)) return refuse("已经赞过了");
            x.praisedBy.add(me.id);
            return ok("赞成功");
        } else if (type.equals("-1")) {
            if (!x.praisedBy.remove(me.id)) return refuse("还没有赞过");
            return ok("已取消赞");
        }
        return refuse("参数错误");
    }

    /** GET FILES + name: a file posted. */
    static void serve(HttpExchange ex, Store store, String path) throws IOException {
        byte[] body;
        synchronized (store) {
            body = store.discuss.files.get(path.substring(FILES.length()));
        }
        if (body == null) {
            Http.notFound(ex);
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg")
                ? "image/jpeg" : "application/octet-stream";
        Http.send(ex, 200, type, body);
    }

    /**
     * A multipart/form-data body into p: text parts as UTF-8; a file part's bytes as an ISO-8859-1 string under its
     * name, and its file name under name + ".filename".
     */
    static void multipart(String contentType, byte[] body, Map<String, String> p) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : all.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                p.put(name.group(1), value);
                p.put(name.group(1) + ".filename", new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
