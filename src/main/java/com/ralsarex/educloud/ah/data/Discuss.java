/*
 * Models a discussion post together with the post it forwards, built from one of three sources.
 * fromJsonObject reads a list item and leaves forwardedDiscuss null. fromDetailJsonObject reads a
 * detail reply and also turns its o-keys into a second Discuss. fromCursor rebuilds a stored row
 * from two serialized blobs. Besides the forwarded post, only the comment count, the praise count
 * and ispraise can change after parsing.
 */
package com.ralsarex.educloud.ah.data;

import android.database.Cursor;

import com.ralsarex.educloud.ah.datasource.database.DataSchema;
import com.ralsarex.lib.util.SerializableUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One post in a class's discussion area. A post that forwards another one carries that one as
 * its forwarded discuss (id 0 when it forwards nothing).
 *
 * JSON keys: id, user_id, user_name, created_at ("yyyy-MM-dd HH:mm:ss"), content,
 * comment_count, praise_count, ispraise (1 = praised by me, 0 = not), image_url, video (voice
 * file url); the forwarded post sits in the same object under o_id, ouser_id, ouser_name,
 * ocreated_at, ocontent, oimage_url, ovideo.
 */
public class Discuss extends BaseData {
    private static final long serialVersionUID = -6152296183420651372L;

    private long id;
    private long userId;
    private String userName;
    private String createdAt;
    private String content;
    private int commentCount;
    private int praiseCount;
    private int ispraise;
    private String imageUrl;
    private String video;
    private Discuss forwardedDiscuss;

    public static Discuss fromJsonObject(JSONObject json) throws JSONException {
        Discuss discuss = new Discuss();
        // id, user_id, user_name and created_at are required and throw JSONException when missing;
        // the other fields fall back to "" or 0.
        discuss.id = json.getLong("id");
        discuss.userId = json.getLong("user_id");
        discuss.userName = json.getString("user_name");
        discuss.createdAt = json.getString("created_at");
        discuss.content = json.optString("content");
        discuss.commentCount = json.optInt("comment_count");
        discuss.praiseCount = json.optInt("praise_count");
        discuss.ispraise = json.optInt("ispraise");
        discuss.imageUrl = json.optString("image_url");
        discuss.video = json.optString("video");
        return discuss;
    }

    /**
     * Reads the forwarded post from the o-keys of a list item; all are optional.
     */
    public static Discuss fromForwardJsonObject(JSONObject json) {
        Discuss discuss = new Discuss();
        // Every read is optional, so a post with no forward yields a Discuss with id 0 and empty
        // strings rather than null. The counts and ispraise are never read here and stay 0.
        discuss.id = json.optLong("o_id");
        discuss.userId = json.optLong("ouser_id");
        discuss.userName = json.optString("ouser_name");
        discuss.createdAt = json.optString("ocreated_at");
        discuss.content = json.optString("ocontent");
        discuss.imageUrl = json.optString("oimage_url");
        discuss.video = json.optString("ovideo");
        return discuss;
    }

    /**
     * The detail reply carries the post's keys at its root, next to result and desc.
     */
    public static Discuss fromDetailJsonObject(JSONObject json) throws JSONException {
        Discuss discuss = fromJsonObject(json);
        // Always set, even when nothing is forwarded, so callers test its id for 0 rather than
        // testing for null.
        discuss.forwardedDiscuss = fromForwardJsonObject(json);
        return discuss;
    }

    /**
     * Reads a row of the discuss table (serialized blobs); null when the blob is unreadable.
     */
    public static Discuss fromCursor(Cursor cursor) {
        byte[] data = cursor.getBlob(cursor
                .getColumnIndex(DataSchema.DiscussTable.DISCUSS));
        // A null main blob, or one that does not deserialize, gives null, and callers must skip
        // that row.
        if (data == null) {
            return null;
        }
        Discuss discuss = SerializableUtils.fromBytes(data);
        if (discuss == null) {
            return null;
        }
        byte[] forwarded = cursor.getBlob(cursor
                .getColumnIndex(DataSchema.DiscussTable.FORWARDED_DISCUSS));
        // The forwarded blob is optional: when it is null or unreadable, whatever forwardedDiscuss
        // came out of the main blob is kept.
        if (forwarded != null) {
            Discuss forwardedDiscuss = SerializableUtils.fromBytes(forwarded);
            if (forwardedDiscuss != null) {
                discuss.forwardedDiscuss = forwardedDiscuss;
            }
        }
        return discuss;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getContent() {
        return content;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getIspraise() {
        return ispraise;
    }

    public void setIspraise(int ispraise) {
        this.ispraise = ispraise;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVoiceUrl() {
        return video;
    }

    public Discuss getForwardedDiscuss() {
        return forwardedDiscuss;
    }

    public void setForwardedDiscuss(Discuss forwardedDiscuss) {
        this.forwardedDiscuss = forwardedDiscuss;
    }
}
