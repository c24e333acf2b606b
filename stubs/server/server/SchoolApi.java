// Replacement server standing in for the app's backend, which can't be had: home-school messages, news, banners and apps.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Http.obj;

/**
 * Commands of the home-school, news and study screens, on the main API (port 8801, any path):
 * getMessageList, getMessageDetail, messageRead, messageReplied, getShortno, getRollAds, appList (token-checked,
 * replies {@code ret}), gettopicinfolist and getinfodetail (no token, replies {@code result}: 1 is success).
 * Data from the "school" key of the seed file; message times are counted back from today.
 */
final class SchoolApi {
    /** smsMessageType: 2 notice, 3 comment, 4 grade, 6 reply, 14 homework. */
    static final class Message {
        long id, from, to, student;
        String type, content, time;
        /** Seed only: months back from this month, day of that month, and copies ("#n" appended). */
        int monthsAgo, day = 1, copies = 1;
        boolean read, replied;
    }

    static final class Article { String id, info_title, image, time, info_content; }

    static final class Ad { int type; String url, action, monitorParam; }

    static final class App {
        int id, appType, list;
        String appName, appIcon, appUrl, appLauncherPath;
    }

    static final class Data {
        List<Message> messages = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
        List<Ad> ads = new ArrayList<>();
        List<App> apps = new ArrayList<>();
    }

    private final Store store;
    private final Data data;

    SchoolApi(Store store) {
        this.store = store;
        Data d;
        try {
            JsonObject seed = JsonParser.parseString(Files.readString(
                    Path.of(System.getProperty("server.seed", "stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            d = seed.has("school") ? new Gson().fromJson(seed.get("school"), Data.class) : new Data();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        data = d;
        List<Message> all = new ArrayList<>();
        long id = 1;
        for (Message m : data.messages) {
            LocalDate month = LocalDate.now().minusMonths(m.monthsAgo);
            String time = month.withDayOfMonth(Math.min(m.day, month.lengthOfMonth())).format(DateTimeFormatter.ISO_LOCAL_DATE);
            for (int i = 1; i <= m.copies; i++) {
                Message c = new Message();
                c.id = id++;
                c.from = m.from;
                c.to = m.to;
                c.student = m.student;
                c.type = m.type;
                c.content = m.copies > 1 ? m.content + " #" + i : m.content;
                c.time = time + String.format(" %02d:%02d:00", 8 + i / 60 % 12, i % 60);
                all.add(c);
            }
        }
        data.messages = all;
    }

    void register(Map<String, MainApi.Open> open, Map<String, MainApi.Authed> authed) {
        authed.put("getMessageList", this::messageList);
        authed.put("getMessageDetail", this::messageDetail);
        authed.put("messageRead", this::messageRead);
        authed.put("messageReplied", this::messageReplied);
        authed.put("getShortno", this::shortNo);
        authed.put("getRollAds", this::rollAds);
        authed.put("appList", this::appList);
        open.put("gettopicinfolist", this::topicList);
        open.put("getinfodetail", this::infoDetail);
    }

    private static int intParam(Map<String, String> p, String key, int dflt) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static long longParam(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String name(long accountId) {
        Store.Account a = store.byId(accountId);
        return a == null ? "" : a.name;
    }

    /** The child's name for a parent's message, else the account's name. */
    private String recvName(Message m) {
        Store.Account a = store.byId(m.to);
        if (a != null) for (Store.Child c : a.children) if (c.id == m.student) return c.name;
        return name(m.to);
    }

    // page, pageSize, time (yyyyMM), type (1 inbox, 2 sent, 3 replies received), smsMessageType (comma list),
    // studentid (inbox: that child's messages; absent or 0: all). Newest first.
    private Object messageList(Store.Account me, Map<String, String> p) {
        String month = p.getOrDefault("time", "");
        if (!month.matches("\\d{6}")) return MainApi.err(1, "时间格式错误");
        String prefix = month.substring(0, 4) + "-" + month.substring(4) + "-";
        List<String> types = Arrays.asList(p.getOrDefault("smsMessageType", "").split(","));
        boolean sent = "2".equals(p.get("type"));
        long student = longParam(p, "studentid");
        int page = Math.max(1, intParam(p, "page", 1)), size = Math.max(1, intParam(p, "pageSize", 20));
        List<Message> found = new ArrayList<>();
        for (Message m : data.messages) {
            if ((sent ? m.from : m.to) != me.id || !types.contains(m.type) || !m.time.startsWith(prefix)) continue;
            if (!sent && student != 0 && m.student != student) continue;
            found.add(m);
        }
        found.sort(Comparator.comparing((Message m) -> m.time).reversed().thenComparing(m -> -m.id));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            Message m = found.get(i);
            out.add(obj("id", m.id, "smsMessageType", m.type, "recvTime", m.time, "messageContent", m.content,
                    "sendUserId", m.from, "sendUserName", name(m.from), "recvUserName", recvName(m),
                    "read", m.read, "replied", m.replied));
        }
        return obj("ret", 0, "data", out);
    }

    /** The message if the caller sent or received it. */
    private Message mine(Store.Account me, Map<String, String> p) {
        long id = longParam(p, "id");
        for (Message m : data.messages) if (m.id == id && (m.from == me.id || m.to == me.id)) return m;
        return null;
    }

    private Object messageDetail(Store.Account me, Map<String, String> p) {
        Message m = mine(me, p);
        if (m == null) return MainApi.err(1, "消息不存在");
        Store.Account from = store.byId(m.from);
        return obj("ret", 0, "data", obj("msgContent", m.content, "sendTime", m.time, "sendName", name(m.from),
                "recvName", recvName(m), "sendPhone", from == null ? "" : from.phone));
    }

    private Object messageRead(Store.Account me, Map<String, String> p) {
        Message m = mine(me, p);
        if (m == null || m.to != me.id) return MainApi.err(1, "消息不存在");
        m.read = true;
        return obj("ret", 0, "result", 0);
    }

    private Object messageReplied(Store.Account me, Map<String, String> p) {
        Message m = mine(me, p);
        if (m == null || m.to != me.id) return MainApi.err(1, "消息不存在");
        m.replied = true;
        return obj("ret", 0, "result", 0);
    }

    // userid or id -> that account's short number
    private Object shortNo(Store.Account me, Map<String, String> p) {
        Store.Account a = store.byId(p.containsKey("userid") ? longParam(p, "userid") : longParam(p, "id"));
        if (a == null) return MainApi.err(1, "用户不存在");
        return obj("result", 0, "ret", 0, "shortno", a.shortDn);
    }

    // radsType 8/9 banners (teacher/parent), 10/11 new resources
    private Object rollAds(Store.Account me, Map<String, String> p) {
        int type = intParam(p, "radsType", -1);
        List<Object> out = new ArrayList<>();
        for (Ad a : data.ads) {
            if (a.type == type) out.add(obj("url", a.url, "action", a.action, "monitorParam", a.monitorParam));
        }
        return obj("ret", 0, "data", out);
    }

    // app_type = the list asked for, pageSize, id = the last id already shown (0: from the start); by id.
    private Object appList(Store.Account me, Map<String, String> p) {
        int list = intParam(p, "app_type", 1), size = Math.max(1, intParam(p, "pageSize", 20));
        long after = longParam(p, "id");
        List<Object> out = new ArrayList<>();
        for (App a : data.apps) {
            if (a.list != list || a.id <= after || out.size() >= size) continue;
            out.add(obj("id", a.id, "appName", a.appName, "appIcon", a.appIcon, "appUrl", a.appUrl,
                    "appType", a.appType, "appLauncherPath", a.appLauncherPath));
        }
        return obj("ret", 0, "data", out);
    }

    // pages (1-based), pagesize; newest first as seeded.
    private Object topicList(Map<String, String> p) {
        int page = Math.max(1, intParam(p, "pages", 1)), size = Math.max(1, intParam(p, "pagesize", 12));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(data.articles.size(), page * size); i++) {
            Article a = data.articles.get(i);
            out.add(obj("id", a.id, "info_title", a.info_title, "image", a.image, "time", a.time));
        }
        return obj("result", 1, "desc", "ok", "msglist", out);
    }

    private Object infoDetail(Map<String, String> p) {
        for (Article a : data.articles) {
            if (a.id.equals(p.get("id"))) {
                return obj("result", 1, "desc", "ok", "id", a.id, "info_title", a.info_title, "image", a.image,
                        "time", a.time, "info_content", a.info_content);
            }
        }
        return obj("result", 0, "desc", "资讯不存在");
    }
}
