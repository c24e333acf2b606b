/*
 * Holds a serializable list of invitees and writes it as a JSON array string in one of two shapes:
 * toString gives userid and usertype for each member, and toStringWithNames gives userid and
 * username.
 */
package com.ralsarex.educloud.ah.activity.quickbar;

import com.ralsarex.lib.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteInfos implements Serializable {
    private static final long serialVersionUID = 5921875078331881659L;

    private List<InviteInfo> memberlist = new ArrayList<InviteInfo>();

    /**
     * @return the memberlist
     */
    public List<InviteInfo> getMemberlist() {
        return memberlist;
    }

    /**
     * @param memberlist
     *            the memberlist to set
     */
    public void setMemberlist(List<InviteInfo> memberlist) {
        // Stores the given list itself, not a copy, so later changes the caller makes to it show
        // up here.
        this.memberlist = memberlist;
    }

    /**
     * 实现json 转化
     */
    @Override
    public String toString() {
        // An empty list yields "[]". A JSONException stops the loop, and the array built so far is
        // returned.
        JSONArray jsonarr = new JSONArray();
        try {
            for (InviteInfo info : memberlist) {
                LogUtils.d("id=" + info.getUserid() + " type="
                        + info.getUsertype());
                JSONObject json = new JSONObject();
                json.put("userid", info.getUserid());
                json.put("usertype", info.getUsertype());
                jsonarr.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarr.toString();
    }

    public String toStringWithNames() {
        // Works like toString but pairs each userid with the member's name instead of its type.
        JSONArray jsonarr = new JSONArray();
        try {
            for (InviteInfo info : memberlist) {
                LogUtils.d("id=" + info.getUserid() + " username="
                        + info.getName());
                JSONObject json = new JSONObject();
                json.put("userid", info.getUserid());
                json.put("username", info.getName());
                jsonarr.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarr.toString();
    }

}
