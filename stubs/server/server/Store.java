// Replacement server standing in for the app's backend, which can't be had: its in-memory data, seeded from seed.json.
package server;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** All state. Callers synchronize on the Store instance. */
final class Store {
    static final int TEACHER = 1, PARENT = 3;

    static final class Account {
        long id;
        String account, password, name, phone = "", shortDn = "";
        int type, hasShortDn, origin, loginType;
        List<Child> children = new ArrayList<>();

        boolean teacher() { return type == TEACHER; }
        String avatar() { return "http://avatars.example:8100/classSpace/upload/header/mid/" + id + "_mid.jpg"; }
    }

    static final class Child { long id; String name; }

    static final class Clazz {
        long id, headTeacher;
        String name, school;
        List<Long> teachers = new ArrayList<>(), students = new ArrayList<>();
        List<String> timetable = new ArrayList<>(); // one line a school day
    }

    static final class Version { String version, minVersion, description, created_at, apk; }

    static final class TempGroup {
        long groupid;
        String groupname;
        List<Long> members = new ArrayList<>();
    }

    Version version;
    List<Account> accounts = new ArrayList<>();
    List<Clazz> classes = new ArrayList<>();
    List<TempGroup> tempGroups = new ArrayList<>();
    List<SpaceApi.Dyn> space = new ArrayList<>();
    DiscussApi.Data discuss = new DiscussApi.Data();
    /** token -> user id: main API tokens (login), class-work tokens (8009 /api/login), IM SDK sessions. */
    final transient Map<String, Long> tokens = new HashMap<>(), classTokens = new HashMap<>(), imSessions = new HashMap<>();
    /** IM SDK sessions: user id -> its latest session id (the only one the broker takes), session id -> the device it was
     *  issued to, and the broker's accepted clients: client id -> the session id it connected with. */
    final transient Map<Long, String> imLatest = new HashMap<>();
    final transient Map<String, String> imDevices = new HashMap<>(), imClients = new HashMap<>();
    transient io.moquette.broker.Server broker;
    /** SMS codes: "account,smsType" -> code (the latest one issued), and account -> the latest code of any type. */
    final transient Map<String, String> smsCodes = new HashMap<>(), lastSmsCode = new HashMap<>();

    static Store load(Path seed) throws Exception {
        Store s = new Gson().fromJson(Files.readString(seed, StandardCharsets.UTF_8), Store.class);
        for (Account a : s.accounts) a.password = md5(a.password);
        return s;
    }

    Account byId(long id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    /** The account whose id the text holds; null when there is none or the text is no number. */
    Account byId(String id) {
        try {
            return byId(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Account byAccount(String account) {
        for (Account a : accounts) if (a.account.equals(account)) return a;
        return null;
    }

    Account byToken(Map<String, Long> map, String token) {
        Long id = token == null ? null : map.get(token);
        return id == null ? null : byId(id);
    }

    String issue(Map<String, Long> map, Account a) {
        String t = randomHex(16);
        map.put(t, a.id);
        return t;
    }

    /** A new SDK session for a's login from device: from now on the broker takes only it, and a's clients on other devices are dropped. */
    String imLogin(Account a, String device) {
        String session = issue(imSessions, a);
        imLatest.put(a.id, session);
        imDevices.put(session, device);
        for (io.moquette.broker.ClientDescriptor c : broker.listConnectedClients()) {
            String earlier = imClients.get(c.getClientID());
            if (earlier != null && imSessions.get(earlier) == a.id && !device.equals(imDevices.get(earlier))) {
                broker.disconnectAndPurgeClientState(c.getClientID());
            }
        }
        return session;
    }

    /** The broker's check of a connection: user "1034_<id>" with that user's latest SDK session as password (else CONNACK 4). */
    boolean imConnect(String clientId, String user, byte[] password) {
        String session = password == null ? "" : new String(password, StandardCharsets.UTF_8);
        Long id = imSessions.get(session);
        if (id == null || !user.equals("1034_" + id) || !session.equals(imLatest.get(id))) return false;
        imClients.put(clientId, session);
        return true;
    }

    /** A new 6-digit code for (account, smsType), replacing any earlier one. */
    String issueSmsCode(String account, String smsType) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(account + "," + smsType, code);
        lastSmsCode.put(account, code);
        return code;
    }

    boolean smsCodeMatches(String account, String smsType, String code) {
        String kept = smsCodes.get(account + "," + smsType);
        return kept != null && code != null && kept.equals(code.trim());
    }

    void dropSmsCode(String account, String smsType) {
        smsCodes.remove(account + "," + smsType);
    }

    /** A new parent account: login name and dn = account, no children, not a V-class user. */
    Account addParent(String account, String md5Password) {
        Account a = new Account();
        for (Account o : accounts) a.id = Math.max(a.id, o.id + 1);
        a.account = account;
        a.name = account;
        a.phone = account;
        a.password = md5Password.toLowerCase();
        a.type = PARENT;
        a.hasShortDn = -1;
        accounts.add(a);
        return a;
    }

    boolean inClass(Account a, Clazz c) {
        if (a.teacher()) return c.teachers.contains(a.id);
        for (Child ch : a.children) if (c.students.contains(ch.id)) return true;
        return false;
    }

    List<Clazz> classesOf(Account a) {
        List<Clazz> out = new ArrayList<>();
        for (Clazz c : classes) if (inClass(a, c)) out.add(c);
        return out;
    }

    /** Teachers first, then parents, in seed order. */
    List<Account> membersOf(Clazz c) {
        List<Account> out = new ArrayList<>();
        for (long id : c.teachers) out.add(byId(id));
        for (Account a : accounts) if (!a.teacher() && inClass(a, c)) out.add(a);
        return out;
    }

    /** Everyone else who shares a class with a: teachers first, then parents, each once. */
    List<Account> contactsOf(Account a) {
        List<Account> teachers = new ArrayList<>(), parents = new ArrayList<>();
        for (Clazz c : classesOf(a)) {
            for (Account m : membersOf(c)) {
                List<Account> into = m.teacher() ? teachers : parents;
                if (m.id != a.id && !into.contains(m)) into.add(m);
            }
        }
        teachers.addAll(parents);
        return teachers;
    }

    Clazz classById(long id) {
        for (Clazz c : classes) if (c.id == id) return c;
        return null;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }
}
