/*
 * Models a contact group, either a class or a user-defined group, with its member contacts. A
 * group is built either from a server JSON payload or from a database cursor. The JSON path fills
 * every member list, while the cursor path reads only group columns and leaves the list empty. The
 * selection flag is kept only in memory for UI state.
 */
package com.ralsarex.educloud.ah.data.clazzwork;

import android.text.TextUtils;

import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.utils.CursorHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClazzWorkContactGroup extends BaseData {
    /**
     * 序列化
     */
    private static final long serialVersionUID = 447950432504783651L;
    public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * For a class group this holds the JSON classid; for a custom group it holds the JSON id.
     */
    public long group_id;
    public String group_name;
    public String school_name;
    public String desc;
    public int classid;
    public int group_members_count;
    public int role;
    /**
     * Only the cursor path sets this; JSON parsing leaves it 0.
     */
    public int tab;
    public int type;
    public List<ClazzWorkContact> group_members = new ArrayList<ClazzWorkContact>();
    private boolean isSelected;

    /**
     * Reads the groups array under list. getString, getInt and getLong throw JSONException on a
     * missing required key, so one bad group or member aborts the whole parse.
     */
    public static List<ClazzWorkContactGroup> fromJsonObject(JSONObject json)
            throws JSONException {
        JSONArray grouplist = json.getJSONArray("list");
        int size = grouplist.length();
        List<ClazzWorkContactGroup> groups = new ArrayList<ClazzWorkContactGroup>(size);

        for (int i = 0; i < size; i++) {
            ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
            JSONObject item = grouplist.getJSONObject(i);
            groupItem.group_name = item.getString("name");
            groupItem.school_name = item.optString("school_name");
            groupItem.group_members_count = item.getInt("count");
            groupItem.role = item.getInt("role");
            // Type 0 marks a class and takes its key from classid; any other type is a custom
            // group keyed by id.
            if (item.getInt("type") == 0) {
                // 班级
                groupItem.classid = item.getInt("classid");
                groupItem.group_id = item.getLong("classid");
            } else {
                //用户自定义的组
                groupItem.classid = item.getInt("id");
                groupItem.group_id = item.getLong("id");
            }

            groupItem.type = item.getInt("type");

            JSONArray memberlist = item.getJSONArray("memberlist");
            int membersize = memberlist.length();
            for (int j = 0; j < membersize; j++) {
                JSONObject member = memberlist.getJSONObject(j);

                ClazzWorkContact memberItem = new ClazzWorkContact();
                memberItem.id = member.getLong("userid");
                memberItem.name = member.getString("name");

                memberItem.type = member.getInt("type");
                memberItem.role = member.getInt("role");
                memberItem.remoteId = member.getLong("remoteid");
                // Uses an opt getter, so a missing login_type gives 0.
                memberItem.invite = member.optInt("login_type");
                try{
                	if(!TextUtils.isEmpty(member.optString("dn"))){
                		memberItem.dn = member.optString("dn");
                	}else{
                		memberItem.dn = "";
                	}
                	// Keeps short_dn only when it is longer than three characters, so "6123" is
                	// kept while "612" becomes empty.
                	if(!TextUtils.isEmpty(member.optString("short_dn")) && member.optString("short_dn").length() > 3){
                		memberItem.short_dn = member.optString("short_dn");
                	}else{
                		memberItem.short_dn = "";
                	}
                }catch (Exception e) {
                	memberItem.dn = "";
                	memberItem.short_dn = "";
				}

                // Each member gets the same class key as its group's group_id.
                if (item.getInt("type") == 0) {
                    //获取班级的classid字段
                    memberItem.classid = item.getLong("classid");
                } else {
                    memberItem.classid = item.getLong("id");
                }

				// mid becomes avatar_url; getString throws when mid is absent, and the catch turns
				// that into an empty string.
				try {
					if ((!TextUtils.isEmpty((member.getString("mid"))))
							&& member.getString("mid") != null) {
						memberItem.avatar_url = TextUtils.isEmpty(member
								.getString("mid")) ? "" : member.getString("mid");
					} else {
						memberItem.avatar_url = "";
					}
				} catch (Exception e) {
					memberItem.avatar_url = "";
				}

                groupItem.group_members.add(memberItem);
            }

            groups.add(groupItem);
        }

        return groups;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Reads group columns only; member_count fills the count while group_members stays an empty
     * list.
     */
    public static ClazzWorkContactGroup fromCursorHelper(CursorHelper helper) {
        ClazzWorkContactGroup group = new ClazzWorkContactGroup();
        group.group_id = helper.getLong("id");
        group.role = helper.getInt("role");
        group.group_name = helper.getString("name");
        group.school_name = helper.getString("school_name");
        group.tab = helper.getInt("tab");
        group.group_members_count = helper.getInt("member_count");
        group.type = helper.getInt("type");
        group.classid = helper.getInt("classid");
        return group;
    }
}
