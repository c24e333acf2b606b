/*
 * Builds an attachment from a JSON object using opt getters, so missing keys give 0 or an empty
 * string instead of an exception.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONObject;

/**
 * 描述信息：动态附件
 */
public class Attachment extends BaseData {
private static final long serialVersionUID = -3837464789944518421L;
    
    public long id;
    public String url;
    public String type;
    
    public static Attachment fromJsonObject(JSONObject json) {
        Attachment attachment = new Attachment();
        try {
        	attachment.id = json.optLong("id");
        	// The url field comes from the "token" key.
        	attachment.url = json.optString("token");
        	attachment.type = json.optString("type");
        } catch (Exception e) {
            
        }
        return attachment;
    }
}
