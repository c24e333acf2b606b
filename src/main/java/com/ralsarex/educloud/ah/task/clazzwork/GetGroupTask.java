/*
 * Posts to group/grouplist and parses the reply into a CommonRet holding the class-work groups
 * with their members. The no-argument constructor sends an empty bundle, so the request carries
 * only the class token that the base class adds. Parsing reads code and value from the top level,
 * then walks the "list" array and each group's "memberlist". Required fields use get* and abort
 * the whole parse with a JSONException when missing, while the optional ones fall back to
 * defaults.
 */
package com.ralsarex.educloud.ah.task.clazzwork;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContact;
import com.ralsarex.educloud.ah.data.clazzwork.ClazzWorkContactGroup;
import com.ralsarex.educloud.ah.data.clazzwork.CommonRet;
import com.ralsarex.educloud.ah.task.AbstractAsyncRequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级圈Task
 *
 */

public class GetGroupTask extends BaseClazzWorkRequestTask<CommonRet<List<ClazzWorkContactGroup>>> {

    /**
     * An empty bundle still gets a token, since this path uses needAuth true.
     */
    public GetGroupTask( ) {
        this(new Bundle());
    }

    public GetGroupTask( Bundle params) {
        super( params, RequestMethod.POST);
    }

    @Override
    protected String getRequestPath() {
        return "group/grouplist";
    }

    @Override
    protected CommonRet<List<ClazzWorkContactGroup>> onHandleResponse(String result)
            throws Exception {
        CommonRet<List<ClazzWorkContactGroup>> commonRet= new CommonRet<List<ClazzWorkContactGroup>>();
        JSONObject jsonObject = new JSONObject(result);
        // optString returns "" for a missing code, and Integer.parseInt then throws, so a reply
        // without a numeric code fails the parse.
        commonRet.code = Integer.parseInt(jsonObject.optString("code"));
        commonRet.value = jsonObject.optString("value");
        // The list array is required; the method throws rather than returning an empty list when
        // it is absent.
        JSONArray jsonGroup = jsonObject.getJSONArray("list");
        int grouplen = jsonGroup.length();

        List<ClazzWorkContactGroup> groups = new ArrayList<ClazzWorkContactGroup>(grouplen);

        for (int i = 0; i < grouplen; i++) {
            ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
            JSONObject item = jsonGroup.getJSONObject(i);

            groupItem.group_id = item.getLong("id");
            groupItem.group_name = item.getString("name");
            // school_name and tab_flag are optional: a missing one yields "" or 0 instead of an
            // exception.
            groupItem.school_name = item.optString("school_name");
            groupItem.group_members_count = item.getInt("count");
            groupItem.desc = item.getString("desc");
            groupItem.role = item.getInt("role");
            groupItem.classid = item.getInt("classid");
            groupItem.type =  item.getInt("type");
            groupItem.tab = item.optInt("tab_flag");
            JSONArray memberlist = item.getJSONArray("memberlist");
            int len = memberlist.length();
            for (int j = 0; j < len; j++) {

                JSONObject member = memberlist.getJSONObject(j);
                ClazzWorkContact contact = new ClazzWorkContact();
                contact.id = member.getLong("userid");
                contact.name = member.getString("name");
                contact.type = member.getInt("type");
                contact.role = member.getInt("role");
                contact.remoteId = member.getLong("remoteid");
                contact.is_public= member.getInt("is_public");
                try {
                    // optString returns "" for a missing key, so dn and short_dn end up as the
                    // value or "", never null; the catch sets both to "" as well.
                    if(!TextUtils.isEmpty(member.optString("dn"))){
                        contact.dn = member.optString("dn");
                    }else{
                        contact.dn = "";
                    }
                    if(!TextUtils.isEmpty(member.optString("short_dn"))){
                        contact.short_dn = member.optString("short_dn");
                    }else{
                        contact.short_dn = "";
                    }
                }catch (Exception e){
                    contact.dn ="";
                    contact.short_dn="";
                }
                contact.classid = member.getLong("classid");
                try {
                    // getString throws when mid is missing; the catch turns that into "", so
                    // avatar_url is the value or "".
                    if(member.getString("mid") != null){
                    contact.avatar_url = TextUtils.isEmpty(member.getString("mid"))? "":member.getString("mid");
                    }else{
                        contact.avatar_url = "";
                    }
                }catch (Exception e){
                    contact.avatar_url = "";
                }
                groupItem.group_members.add(contact);
            }
            groups.add(groupItem);
        }
        // Groups keep the order of the JSON array.
        commonRet.list = groups;
        return commonRet;
    }
}
