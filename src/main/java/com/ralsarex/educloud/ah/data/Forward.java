/*
 * Parses one forward of a discussion post from its JSON object.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One forward of a discussion post.
 *
 * JSON keys: user_name, image_url (the forwarder's avatar url), content, created_at
 * (shown as sent).
 */
public class Forward extends BaseData {
    private static final long serialVersionUID = -2740968327755513412L;

    private String userName;
    private String imageUrl;
    private String content;
    private String createdAt;

    public static Forward fromJsonObject(JSONObject json) throws JSONException {
        Forward forward = new Forward();
        // user_name and created_at are required and throw JSONException when missing; image_url
        // and content default to "".
        forward.userName = json.getString("user_name");
        forward.imageUrl = json.optString("image_url");
        forward.content = json.optString("content");
        forward.createdAt = json.getString("created_at");
        return forward;
    }

    public String getUserName() {
        return userName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
