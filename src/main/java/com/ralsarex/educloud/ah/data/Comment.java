/*
 * Parses discussion comments from JSON. Both factories go through fromJsonObject, so both need the
 * same keys.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a discussion post.
 *
 * JSON keys: id, user_name, user_image (avatar url), content, created_at (shown as
 * sent).
 */
public class Comment extends BaseData {
    private static final long serialVersionUID = 5187346418906284126L;

    private long id;
    private String userName;
    private String userImage;
    private String content;
    private String createdAt;

    public static Comment fromJsonObject(JSONObject json) throws JSONException {
        Comment comment = new Comment();
        // id, user_name and created_at use the throwing getters, so a missing one fails the entry
        // with JSONException; user_image and content default to "".
        comment.id = json.getLong("id");
        comment.userName = json.getString("user_name");
        comment.userImage = json.optString("user_image");
        comment.content = json.optString("content");
        comment.createdAt = json.getString("created_at");
        return comment;
    }

    /**
     * A discussion-area comment; same keys as fromJsonObject.
     */
    public static Comment fromDiscussCommentJsonObject(JSONObject json) throws JSONException {
        return fromJsonObject(json);
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
