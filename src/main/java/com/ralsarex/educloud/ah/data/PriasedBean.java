/*
 * Holds a user id and user name pair, built either from a JSON object or from a CursorHelper row,
 * which use different key names for the same two values.
 */
package com.ralsarex.educloud.ah.data;

import com.ralsarex.educloud.ah.utils.CursorHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PriasedBean implements Serializable {

    private static final long serialVersionUID = 2553295587343168775L;
    private String user_id;
    private String user_name;

    /**
     * Reads "user_id" and then "user_name"; a missing key prints the exception and the bean is
     * still returned, with both fields null if the first read fails or only user_name null if the
     * second does.
     */
    public static PriasedBean fromJsonObject(JSONObject json) {
        PriasedBean priased = new PriasedBean();
        try {
            priased.setUser_id(json.getString("user_id"));
            priased.setUser_name(json.getString("user_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return priased;
    }

    public static PriasedBean fromCursorHelper(CursorHelper helper) {
        PriasedBean priased = new PriasedBean();
        priased.user_id = helper.getString("userid");
        priased.user_name = helper.getString("name");
        return priased;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
