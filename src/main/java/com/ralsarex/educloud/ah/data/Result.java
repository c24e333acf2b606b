/*
 * Parses server replies of several shapes into one object holding an integer result code, a
 * description in summary and an optional extras string. Callers pick the factory that matches the
 * reply and then test isSucceeded.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Result extends BaseData {

    private static final long serialVersionUID = 6422018670261840967L;
    private String extras;

    public static Result fromJsonObject(JSONObject json) throws JSONException {
        Result result = new Result();
        result.result = json.getInt("result");
        result.summary = json.getString("desc");
        return result;
    }

    /**
     * Here the code arrives as a string under "code", so a non-numeric value throws
     * NumberFormatException rather than JSONException, and the text comes from "value".
     */
    public static Result fromFavoriteAddJsonObject(JSONObject json) throws JSONException {
        Result result = new Result();
        result.result = Integer.valueOf(json.getString("code"));
        result.summary = json.getString("value");
        return result;
    }
    
    public static Result fromUploadImageJsonObject(JSONObject json) throws JSONException {
        Result result = new Result();
        result.result = json.getInt("result");
        result.summary = json.getString("desc");
        result.extras = json.getString("picname");
        return result;
    }
    
    
    
    public static Result fromUploadImageJsonForXXTObject(JSONObject json) throws JSONException {
        Result result = new Result();
        result.result = json.getInt("result");
        result.summary = json.getString("desc");
        return result;
    }
    
    /**
     * Only the code is read; summary and extras stay null.
     */
    public static Result fromSimpleJsonObject(JSONObject json) throws JSONException {
        Result result = new Result();
        result.result = json.getInt("result");
        return result;
    }

    public static Result fromVerifyCodeObject(JSONObject json) throws JSONException {
        Result result = new Result();
        result.result = Integer.valueOf(json.getString("code"));
        result.summary = json.getString("value");
        // A missing "id" is not an error: extras falls back to the string "-1", while a missing
        // "code" or "value" still throws.
        try {
            result.extras = json.getString("id");
        } catch (Exception e) {
            result.extras = "-1";
        }
        return result;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    private int result;

    // 服务端返回描述
    private String summary;

    /**
     * Only code 1 counts as success, so the default 0 of an object no factory has filled reads as
     * failure.
     */
    public boolean isSucceeded() {
        return result == 1;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

}
