// Replacement server standing in for the app's backend, which can't be had: the contacts screens' commands.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.Http.obj;

/**
 * Token-checked commands of the contacts screens on the main API (port 8801, any path): inviteMsg, batchInviteMsg,
 * callTrust, and the temp groups' tempGroupCreate, getTempGroupDetail, tempGroupModify. Replies {@code result}
 * (1 is success) with {@code desc}, except callTrust, which replies {@code ret} (0 is success).
 *
 * <p>Invite state, as grouplist sends it to the caller in each member's {@code login_type}: 0 the member uses the
 * client (seed {@code loginType} 0), 2 not yet and not invited by the caller, 1 invited by the caller.
 *
 * <p>Temp groups are held in {@link Store#tempGroups}; the app names one by "1034" + its id. For tests,
 * GET /test/calltrust?userid=N lists the unanswered-call reports sent to user N.
 */
final class ContactsApi {
    /** inviter id -> ids of the members that inviter has invited */
    private static final Map<Long, Set<Long>> INVITED = new HashMap<>();
    /** unanswered-call reports: {from, to, totype, time} */
    private static final List<Map<String, Object>> CALL_TRUSTS = new ArrayList<>();
    private static final String GROUP_PREFIX = "1034";

    private final Store store;

    ContactsApi(Store store) {
        this.store = store;
    }

    void register(Map<String, MainApi.Authed> authed) {
        authed.put("inviteMsg", this::invite);
        authed.put("batchInviteMsg", this::batchInvite);
        authed.put("callTrust", this::callTrust);
        authed.put("tempGroupCreate", this::tempGroupCreate);
        authed.put("getTempGroupDetail", this::tempGroupDetail);
        authed.put("tempGroupModify", this::tempGroupModify);
    }

    /** grouplist's login_type of member m as the caller me sees it. */
    static int loginType(Store.Account me, Store.Account m) {
        if (m.loginType != 2) return m.loginType;
        Set<Long> invited = INVITED.get(me.id);
        return invited != null && invited.contains(m.id) ? 1 : 2;
    }

    static Object testCallTrusts(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : CALL_TRUSTS) {
            if (String.valueOf(t.get("to")).equals(p.getOrDefault("userid", ""))) list.add(t);
        }
        return obj("ret", 0, "data", list);
    }


    /** m is someone me shares a class with (and not me). */
    private boolean isContact(Store.Account me, Store.Account m) {
        return m != null && store.contactsOf(me).contains(m);
    }

    /** Marks m invited by me; false when m is no contact of me or the given type is not m's. */
    private boolean markInvited(Store.Account me, String userid, String usertype) {
        Store.Account m = store.byId(userid == null ? "" : userid);
        if (!isContact(me, m) || !String.valueOf(m.teacher() ? 2 : 1).equals(usertype)) return false;
        if (m.loginType == 2) INVITED.computeIfAbsent(me.id, k -> new HashSet<>()).add(m.id);
        return true;
    }

    // userid, usertype (1 parent, 2 teacher)
    private Object invite(Store.Account me, Map<String, String> p) {
        if (!markInvited(me, p.get("userid"), p.get("usertype"))) return MainApi.err(2, "邀请对象不存在");
        return obj("result", 1, "desc", "邀请已发送");
    }

    // memberlist = [{"userid":"<id>","usertype":<1|2>}]
    private Object batchInvite(Store.Account me, Map<String, String> p) {
        JsonArray list;
        try {
            list = JsonParser.parseString(p.getOrDefault("memberlist", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            return MainApi.err(2, "参数错误");
        }
        if (list.size() == 0) return MainApi.err(2, "请选择要邀请的人员");
        int n = 0;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (markInvited(me, o.has("userid") ? o.get("userid").getAsString() : null,
                    o.has("usertype") ? o.get("usertype").getAsString() : null)) n++;
        }
        if (n == 0) return MainApi.err(2, "邀请对象不存在");
        return obj("result", 1, "desc", "已邀请" + n + "人");
    }

    // senduserid, sendusertype: the contact called from the app who did not answer
    private Object callTrust(Store.Account me, Map<String, String> p) {
        Store.Account to = store.byId(p.getOrDefault("senduserid", ""));
        if (!isContact(me, to)) return obj("ret", 1, "msg", "用户不存在");
        CALL_TRUSTS.add(obj("from", me.id, "fromname", me.name, "to", to.id,
                "totype", p.getOrDefault("sendusertype", ""), "time", System.currentTimeMillis()));
        return obj("ret", 0, "msg", "已通知" + to.name);
    }

    // groupname (may be empty: then the first members' names), memberlist = [{"userid":"<id>","username":".."}]
    private Object tempGroupCreate(Store.Account me, Map<String, String> p) {
        JsonArray list;
        try {
            list = JsonParser.parseString(p.getOrDefault("memberlist", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            return MainApi.err(2, "参数错误");
        }
        Store.TempGroup g = new Store.TempGroup();
        g.members.add(me.id);
        for (JsonElement e : list) {
            Store.Account m = store.byId(e.getAsJsonObject().get("userid").getAsString());
            if (m == null) return MainApi.err(2, "成员不存在");
            if (!g.members.contains(m.id)) g.members.add(m.id);
        }
        if (g.members.size() < 2) return MainApi.err(2, "请选择群组成员");
        String name = p.getOrDefault("groupname", "").trim();
        if (name.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < g.members.size() && i < 3; i++) {
                sb.append(i > 0 ? "、" : "").append(store.byId(g.members.get(i)).name);
            }
            name = sb.toString();
        }
        g.groupname = name;
        g.groupid = 100;
        for (Store.TempGroup o : store.tempGroups) g.groupid = Math.max(g.groupid, o.groupid + 1);
        store.tempGroups.add(g);
        return obj("result", 1, "groupid", g.groupid, "groupname", g.groupname);
    }

    /** The group named by "1034" + id, if me is a member; else null. */
    private Store.TempGroup group(Store.Account me, String groupid) {
        if (groupid == null || !groupid.startsWith(GROUP_PREFIX)) return null;
        for (Store.TempGroup g : store.tempGroups) {
            if ((GROUP_PREFIX + g.groupid).equals(groupid) && g.members.contains(me.id)) return g;
        }
        return null;
    }

    // groupid = "1034" + id -> groupname and data = [{userid, username, userimg}]
    private Object tempGroupDetail(Store.Account me, Map<String, String> p) {
        Store.TempGroup g = group(me, p.get("groupid"));
        if (g == null) return MainApi.err(2, "群组不存在");
        List<Object> data = new ArrayList<>();
        for (long id : g.members) {
            Store.Account m = store.byId(id);
            data.add(obj("userid", m.id, "username", m.name, "userimg", m.avatar()));
        }
        return obj("result", 1, "groupid", g.groupid, "groupname", g.groupname, "data", data);
    }

    // groupid = "1034" + id, groupname
    private Object tempGroupModify(Store.Account me, Map<String, String> p) {
        Store.TempGroup g = group(me, p.get("groupid"));
        if (g == null) return MainApi.err(2, "群组不存在");
        String name = p.getOrDefault("groupname", "").trim();
        if (name.isEmpty()) return MainApi.err(2, "群组名称不能为空");
        g.groupname = name;
        return obj("result", 1, "desc", "修改成功");
    }
}
