/*
 * Turns news replies into Article objects. fromJsonObject reads a list entry, and
 * fromDetailJsonObject reuses it for the detail reply and adds the body.
 */
package com.ralsarex.educloud.ah.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news article ("精彩资讯").
 *
 * JSON keys: id, info_title, image (path under the news image host, may be ""), time (shown as
 * sent); the detail reply (getinfodetail) has the same keys at its root plus info_content.
 */
public class Article extends BaseData {
    private static final long serialVersionUID = 3311906570214318752L;

    private String id;
    private String info_title;
    private String image;
    private String time;
    private String info_content;

    public static Article fromJsonObject(JSONObject json) throws JSONException {
        Article article = new Article();
        // getString throws JSONException when id or info_title is missing, so such an entry fails
        // the whole call; image and time default to "".
        article.id = json.getString("id");
        article.info_title = json.getString("info_title");
        article.image = json.optString("image");
        article.time = json.optString("time");
        return article;
    }

    /**
     * The detail reply: the list keys plus the body.
     */
    public static Article fromDetailJsonObject(JSONObject json) throws JSONException {
        Article article = fromJsonObject(json);
        // Left null on articles built from list entries, and "" when the detail reply lacks the
        // key.
        article.info_content = json.optString("info_content");
        return article;
    }

    public String getId() {
        return id;
    }

    public String getInfo_title() {
        return info_title;
    }

    public String getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }

    public String getInfo_content() {
        return info_content;
    }
}
