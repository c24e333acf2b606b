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
        commonRet.code = Integer.parseInt(jsonObject.optString("code"));
        commonRet.value = jsonObject.optString("value");
        JSONArray jsonGroup = jsonObject.getJSONArray("list");
        int grouplen = jsonGroup.length();

        List<ClazzWorkContactGroup> groups = new ArrayList<ClazzWorkContactGroup>(grouplen);

        for (int i = 0; i < grouplen; i++) {
            ClazzWorkContactGroup groupItem = new ClazzWorkContactGroup();
            JSONObject jobj = jsonGroup.getJSONObject(i);

            groupItem.group_id = jobj.getLong("id");
            groupItem.group_name = jobj.getString("name");
            groupItem.school_name = jobj.optString("school_name");
            groupItem.group_members_count = jobj.getInt("count");
            groupItem.desc = jobj.getString("desc");
            groupItem.role = jobj.getInt("role");
            groupItem.classid = jobj.getInt("classid");
            groupItem.type =  jobj.getInt("type");
            groupItem.tab = jobj.optInt("tab_flag");
            JSONArray memberlist = jobj.getJSONArray("memberlist");
            int len = memberlist.length();
            for (int j = 0; j < len; j++) {

                JSONObject obj = memberlist.getJSONObject(j);
                ClazzWorkContact contact = new ClazzWorkContact();
                contact.id = obj.getLong("userid");
                contact.name = obj.getString("name");
                contact.type = obj.getInt("type");
                contact.role = obj.getInt("role");
                contact.remoteId = obj.getLong("remoteid");
                contact.is_public= obj.getInt("is_public");
                try {
                    if(!TextUtils.isEmpty(obj.optString("dn"))){
                        contact.dn = obj.optString("dn");
                    }else{
                        contact.dn = "";
                    }
                    if(!TextUtils.isEmpty(obj.optString("short_dn"))){
                        contact.short_dn = obj.optString("short_dn");
                    }else{
                        contact.short_dn = "";
                    }
                }catch (Exception e){
                    contact.dn ="";
                    contact.short_dn="";
                }
                contact.classid = obj.getLong("classid");
                try {
                    if(obj.getString("mid") != null){
                    contact.avatar_url = TextUtils.isEmpty(obj.getString("mid"))? "":obj.getString("mid");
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
        commonRet.list = groups;
        return commonRet;
    }
}
