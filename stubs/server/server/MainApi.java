// Replacement server standing in for the app's backend, which can't be had: the main API on port 8801.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static server.Http.obj;

/**
 * Port 8801: POST (form) or GET with {@code commandtype=...} on any path (the app uses
 * /classSpace/module/terminalTYPT/terminalTYPT), the IM SDK's /ClientAPI/..., /download/<apk>, and for tests
 * GET /test/smscode?account=..[&smsType=..] (the code a user would get by SMS), /test/version?version=..&minVersion=..
 * (sets the version that uploadversion offers; answers the previous one), /test/expire?account=.. (the account's
 * login tokens expire; answers how many) and /test/sdkresult?result=.. (the next checkuserpwd answers only that result).
 */
final class MainApi implements HttpHandler {
    interface Open { Object run(Map<String, String> p); }
    interface Authed { Object run(Store.Account me, Map<String, String> p); }

    private final Store store;
    /** Commands without a token (sent before login). */
    private final Map<String, Open> open = new HashMap<>();
    /** Commands that need form param {@code token} from login. */
    private final Map<String, Authed> authed = new HashMap<>();
    /** Commands from task/BaseApiRequestTask: the token travels in form param {@code extend}, see {@link #byExtend}. */
    private final Map<String, Authed> extended = new HashMap<>();
    /** The result that the next checkuserpwd answers instead of checking (/test/sdkresult), or 0. */
    private int sdkResult;

    MainApi(Store store) {
        this.store = store;
        open.put("uploadversion", this::uploadVersion);
        open.put("login", this::login);
        open.put("sendSMSCode", this::sendSmsCode);
        open.put("checkSMSCode", this::checkSmsCode);
        open.put("register", this::register);
        open.put("resetPassword", this::resetPassword);
        authed.put("grouplist", this::groupList);
        authed.put("getTempGroups", this::tempGroups);
        authed.put("updateDn", this::updateDn);
        authed.put("getJoinedClassroomList", this::joinedClassrooms);
        authed.put("getClassroomRemListByCId", this::classroomMembers);
        authed.put("getJoinedFriendList", this::joinedFriends);
        extended.put("suredredge", this::suredRedge);
        new DiscussApi(store).register(extended);
        new SchoolApi(store).register(open, authed);
        new ContactsApi(store).register(authed);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
                return;
            }
            if (path.startsWith(DiscussApi.FILES)) { DiscussApi.serve(ex, store, path); return; }
            Map<String, String> p = Http.params(ex);
            Object reply;
            synchronized (store) {
                reply = path.startsWith("/ClientAPI/") ? clientApi(path.substring("/ClientAPI/".length()), p)
                        : path.startsWith("/test/") ? test(path, p) : command(p);
            }
            if (reply == null) Http.notFound(ex);
            else Http.json(ex, 200, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.json(ex, 500, err(-1, "服务器内部错误"));
        }
    }

    static Map<String, Object> err(int code, String msg) {
        return obj("ret", code, "result", code, "msg", msg, "desc", msg);
    }

    private Object command(Map<String, String> p) {
        String cmd = p.getOrDefault("commandtype", "");
        if (open.containsKey(cmd)) return open.get(cmd).run(p);
        Authed run = authed.containsKey(cmd) ? authed.get(cmd) : extended.get(cmd);
        if (run == null) return err(-1, "unknown command");
        Store.Account me = authed.containsKey(cmd) ? store.byToken(store.tokens, p.get("token")) : byExtend(p);
        if (me == null) return err(-10000, "登录已失效");
        return run.run(me, p);
    }

    // utils/Des3.java's key and IV: the app sends extend = Base64(3DES-CBC-PKCS5("<token>,<yyyyMMddHHmmss>,<random>")).
    private static final String DES3_KEY = "educloud-ah-3des-key-2014", DES3_IV = "01234567";

    static String des3Decode(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(DES3_KEY.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(DES3_IV.getBytes(StandardCharsets.UTF_8)));
        // A '+' sent unencoded in a form arrives as a space.
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64.trim().replace(' ', '+')));
        return new String(plain, StandardCharsets.UTF_8);
    }

    static String des3Encode(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(DES3_KEY.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(DES3_IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The caller of a BaseApiRequestTask-style request, from the token in {@code extend}; null if bad or unknown. */
    Store.Account byExtend(Map<String, String> p) {
        String plain;
        try {
            plain = des3Decode(p.getOrDefault("extend", ""));
        } catch (Exception e) {
            return null;
        }
        int comma = plain.indexOf(',');
        return store.byToken(store.tokens, comma < 0 ? plain : plain.substring(0, comma));
    }

    private static final String PHONE = "0?1\\d{10}";

    // smsType "1" register, "2" reset password, "4" change phone (account = the logged-in login name). No SMS is
    // sent: the code goes to this log and to GET /test/smscode.
    private Object sendSmsCode(Map<String, String> p) {
        String account = p.getOrDefault("account", "").trim(), type = p.getOrDefault("smsType", "");
        if (!account.matches(PHONE)) return err(1, "请输入正确的手机号");
        if (!type.equals("1") && !type.equals("2") && !type.equals("4")) return err(1, "短信类型错误");
        if (!type.equals("1") && store.byAccount(account) == null) return err(1, "该手机号未注册");
        String code = store.issueSmsCode(account, type);
        System.out.println("sendSMSCode account=" + account + " smsType=" + type + " code=" + code);
        return obj("ret", 0, "msg", "验证码发送成功");
    }

    // Keeps the code: the next screen sends it again with register / resetPassword.
    private Object checkSmsCode(Map<String, String> p) {
        if (!store.smsCodeMatches(p.getOrDefault("account", "").trim(), p.getOrDefault("smsType", ""), p.get("smsCode"))) {
            return err(1, "验证码错误");
        }
        return obj("ret", 0);
    }

    // account, password = md5 hex, smsCode (issued with smsType "1") -> a new parent account.
    private Object register(Map<String, String> p) {
        String account = p.getOrDefault("account", "").trim(), password = p.getOrDefault("password", "");
        if (store.byAccount(account) != null) return err(1, "该手机号已注册");
        if (!store.smsCodeMatches(account, "1", p.get("smsCode"))) return err(1, "验证码错误");
        if (!password.matches("[0-9a-fA-F]{32}")) return err(1, "密码格式错误");
        store.dropSmsCode(account, "1");
        store.addParent(account, password);
        return obj("ret", 0);
    }

    // account, password = md5 hex, smsCode (issued with smsType "2").
    private Object resetPassword(Map<String, String> p) {
        String account = p.getOrDefault("account", "").trim(), password = p.getOrDefault("password", "");
        Store.Account a = store.byAccount(account);
        if (a == null) return err(1, "该手机号未注册");
        if (!store.smsCodeMatches(account, "2", p.get("smsCode"))) return err(1, "验证码错误");
        if (!password.matches("[0-9a-fA-F]{32}")) return err(1, "密码格式错误");
        store.dropSmsCode(account, "2");
        a.password = password.toLowerCase();
        return obj("ret", 0);
    }

    private Object test(String path, Map<String, String> p) {
        switch (path) {
            case "/test/smscode":
                return testSmsCode(p);
            case "/test/calltrust":
                return ContactsApi.testCallTrusts(p);
            case "/test/version": {
                Map<String, Object> before = obj("version", store.version.version, "minVersion", store.version.minVersion);
                store.version.version = p.getOrDefault("version", store.version.version);
                store.version.minVersion = p.getOrDefault("minVersion", store.version.minVersion);
                return before;
            }
            case "/test/sdkresult":
                sdkResult = Integer.parseInt(p.getOrDefault("result", "0"));
                return obj("ret", 0);
            case "/test/expire": {
                Store.Account a = store.byAccount(p.getOrDefault("account", ""));
                if (a == null) return err(1, "该手机号未注册");
                int n = 0;
                for (java.util.Iterator<Long> it = store.tokens.values().iterator(); it.hasNext(); ) {
                    if (it.next() == a.id) {
                        it.remove();
                        n++;
                    }
                }
                return obj("ret", 0, "expired", n);
            }
            default:
                return null;
        }
    }

    private Object testSmsCode(Map<String, String> p) {
        String account = p.getOrDefault("account", "").trim(), type = p.get("smsType");
        String code = type == null ? store.lastSmsCode.get(account) : store.smsCodes.get(account + "," + type);
        return code == null ? obj("ret", 1) : obj("ret", 0, "code", code);
    }

    // pwd = the current password as typed (plain), phone = the new number, smsCode issued to (login name, "4").
    private Object updateDn(Store.Account me, Map<String, String> p) {
        if (!me.password.equalsIgnoreCase(Store.md5(p.getOrDefault("pwd", "")))) return err(1, "密码错误");
        String phone = p.getOrDefault("phone", "").trim();
        if (!phone.matches(PHONE)) return err(1, "请输入正确的手机号");
        if (!store.smsCodeMatches(me.account, "4", p.get("smsCode"))) return err(1, "验证码错误");
        store.dropSmsCode(me.account, "4");
        me.phone = phone;
        return obj("ret", 0);
    }

    /** Contact JSON (data/Contact.java): usertype 1 teacher / 2 parent. */
    private static Map<String, Object> contact(Store.Account a) {
        return obj("id", a.id, "name", a.name, "usertype", a.teacher() ? 1 : 2, "avatar", a.avatar());
    }

    // data = the classes the caller belongs to, as data/ClassRoom.java reads them; data2 (the app's ClassRoom type 2)
    // has no counterpart in the held data, so it is empty.
    private Object joinedClassrooms(Store.Account me, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        for (Store.Clazz c : store.classesOf(me)) data.add(obj("id", c.id, "name", c.name));
        return obj("ret", 0, "data", data, "data2", new ArrayList<>());
    }

    // classroomId -> that class's members (teachers first); only for a member of the class.
    private Object classroomMembers(Store.Account me, Map<String, String> p) {
        Store.Clazz c;
        try {
            c = store.classById(Long.parseLong(p.getOrDefault("classroomId", "").trim()));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null) return err(1, "班级不存在");
        if (!store.inClass(me, c)) return err(1, "不是该班级成员");
        List<Object> data = new ArrayList<>();
        for (Store.Account m : store.membersOf(c)) data.add(contact(m));
        return obj("ret", 0, "data", data);
    }

    private Object joinedFriends(Store.Account me, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        for (Store.Account a : store.contactsOf(me)) data.add(contact(a));
        return obj("ret", 0, "data", data);
    }

    // Opens the V-class service for the caller (MainActivity's 开通 button).
    private Object suredRedge(Store.Account me, Map<String, String> p) {
        me.hasShortDn = 1;
        return obj("result", 1, "desc", "开通成功");
    }

    // clientinfo = "JS,<versionCode>,<server>"
    private Object uploadVersion(Map<String, String> p) {
        String[] info = p.getOrDefault("clientinfo", "").split(",");
        int client;
        try {
            client = Integer.parseInt(info.length > 1 ? info[1].trim() : "");
        } catch (NumberFormatException e) {
            return err(-1, "参数错误");
        }
        Store.Version v = store.version;
        return obj("ret", 0, "data", obj(
                "version", v.version,
                "description", v.description,
                "created_at", v.created_at,
                "url", "http://edu.example:8801/download/" + v.apk,
                "update", client < Integer.parseInt(v.version),
                "forceUpdate", client < Integer.parseInt(v.minVersion)));
    }

    // user_type "1" teacher / "3" parent, account, password = md5(plain) lowercase hex, term_manufacturer
    private Object login(Map<String, String> p) {
        Store.Account a = store.byAccount(p.getOrDefault("account", ""));
        if (a == null || !a.password.equalsIgnoreCase(p.getOrDefault("password", ""))) return err(2, "帐号或密码错误");
        if (!String.valueOf(a.type).equals(p.get("user_type"))) return err(3, a.teacher() ? "该帐号是教师帐号，请选择教师登录" : "该帐号是家长帐号，请选择家长登录");
        List<Object> children = new ArrayList<>();
        for (Store.Child c : a.children) children.add(obj("id", c.id, "name", c.name));
        return obj("ret", 0, "data", obj(
                "token", store.issue(store.tokens, a),
                "userId", a.id,
                "userType", a.type,
                "userName", a.name,
                "avatar", a.avatar(),
                "origin", a.origin,
                "studentData", children));
    }

    // Classes the caller belongs to; member type is 2 teacher / 1 parent, role 1 = head teacher.
    private Object groupList(Store.Account me, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Store.Clazz c : store.classesOf(me)) {
            List<Object> members = new ArrayList<>();
            for (Store.Account m : store.membersOf(c)) {
                members.add(obj("userid", m.id, "name", m.name, "type", m.teacher() ? 2 : 1,
                        "role", m.id == c.headTeacher ? 1 : 0, "remoteid", m.id, "login_type", ContactsApi.loginType(me, m),
                        "dn", m.phone, "short_dn", m.shortDn, "mid", m.avatar()));
            }
            list.add(obj("name", c.name, "school_name", c.school, "count", members.size(),
                    "role", me.id == c.headTeacher ? 1 : 0, "type", 0, "classid", c.id, "memberlist", members));
        }
        return obj("result", 1, "has_shortdn", me.hasShortDn, "list", list);
    }

    private Object tempGroups(Store.Account me, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        for (Store.TempGroup g : store.tempGroups) {
            if (g.members.contains(me.id)) data.add(obj("groupid", g.groupid, "groupname", g.groupname));
        }
        return obj("result", 1, "data", data);
    }

    /** The IM SDK's HTTP API (IMClient): gettime, checkuserpwd. */
    private Object clientApi(String name, Map<String, String> p) {
        switch (name) {
            case "gettime":
                return obj("result", 0, "time", System.currentTimeMillis() / 1000);
            case "checkuserpwd": {
                if (sdkResult != 0) {
                    Object r = obj("result", sdkResult);
                    sdkResult = 0;
                    return r;
                }
                // account is "1034_" + userId. The app sends userpwd = md5(md5(pwd) + md5(lower(account))) with
                // pwd = Des3.encode(account) (utils/Des3.java's key and IV, as in des3Decode).
                String account = p.getOrDefault("account", "");
                Store.Account a = null;
                if (account.startsWith("1034_")) {
                    try {
                        a = store.byId(Long.parseLong(account.substring(5)));
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (a == null) return obj("result", 1);
                String pwd;
                try {
                    pwd = Store.md5(Store.md5(des3Encode(account)) + Store.md5(account.toLowerCase()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                if (!pwd.equalsIgnoreCase(p.getOrDefault("userpwd", ""))) return obj("result", 2);
                return obj("result", 0, "firstname", a.name, "sessionid", store.imLogin(a, p.getOrDefault("deviceno", "")),
                        "userid", a.id, "prefix", "");
            }
            default:
                return null;
        }
    }

    private void download(HttpExchange ex, String file) throws IOException {
        if (!file.equals(store.version.apk)) {
            Http.notFound(ex);
            return;
        }
        // A small generated stand-in for the APK: a zip header followed by a deterministic filler.
        byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + 7);
        body[0] = 'P';
        body[1] = 'K';
        body[2] = 3;
        body[3] = 4;
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, body.length);
        // Sent in 8 KB pieces a little apart, as over a real network, so that progress shows and a download can be cancelled.
        try (java.io.OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < body.length; off += 8192) {
                out.write(body, off, Math.min(8192, body.length - off));
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
