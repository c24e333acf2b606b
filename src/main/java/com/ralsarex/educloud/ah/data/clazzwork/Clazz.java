/*
 * Holds one class and builds it from JSON; parsing fills only id, remoteId and name, leaving
 * school and gradeName null.
 */
package com.ralsarex.educloud.ah.data.clazzwork;

import com.ralsarex.educloud.ah.data.BaseData;
import com.ralsarex.educloud.ah.data.School;

import org.json.JSONException;
import org.json.JSONObject;

public class Clazz extends BaseData {

    private static final long serialVersionUID = -280837177776838431L;
    public long id;
    public long remoteId;
    public String name;
    public School school;
    public String gradeName;

    /**
     * Uses opt getters, so a missing key yields 0 or an empty string instead of an exception.
     */
    public static Clazz fromJsonObject(JSONObject clazzJson) throws JSONException {
        Clazz clazz = new Clazz();
        clazz.id = clazzJson.optLong("id");
        clazz.remoteId = clazzJson.optLong("remoteId");
        clazz.name = clazzJson.optString("name");
        return clazz;
    }

}
