/*
 * Static builders that pack request arguments into Bundles whose values are all strings, one
 * builder per server call. Most of them feed the network tasks started by TaskManager. Numbers are
 * converted with String.valueOf, and string arguments are stored as given, except picPath. Key
 * spellings differ between calls: discussion paging uses page_size, while article paging uses
 * pagesize. Builders that create or upload content also add sendorigin "a01".
 */
package com.ralsarex.educloud.ah.task;

import android.os.Bundle;

public class RequestUtils {
    
    /**
     * The single key is userid, stored as given.
     */
    public static Bundle createLoginClazzWorkParams(String userid) {
        Bundle params = new Bundle();
        params.putString("userid", userid);
        return params;
    }

    /**
     * minId goes out under msgid. TaskManager passes 0 for the first page and a known message id
     * for later pages, always with a page size of 25.
     */
    public static Bundle createGetDiscussListParams(long classId, long minId,
            int pageSize) {
        Bundle params = new Bundle();
        params.putString("msgid", String.valueOf(minId));
        params.putString("page_size", String.valueOf(pageSize));
        params.putString("clazz_id", String.valueOf(classId));
        return params;
    }

    public static Bundle createGetDiscussDetailParams(long id) {
        Bundle params = new Bundle();
        params.putString("discuss_id", String.valueOf(id));
        return params;
    }

    /**
     * The discuss id goes under id, with the same paging keys as the discussion list. Example:
     * (42, 0, 25) gives id "42", msgid "0", page_size "25".
     */
    public static Bundle createGetDiscussComments(long id, long minId,
            int pageSize) {
        Bundle params = new Bundle();
        params.putString("id", String.valueOf(id));
        params.putString("msgid", String.valueOf(minId));
        params.putString("page_size", String.valueOf(pageSize));
        return params;
    }

    /**
     * Uses exactly the same keys as createGetDiscussComments; only the task that sends the Bundle
     * differs.
     */
    public static Bundle createGetDiscussForwards(long id, long minId,
            int pageSize) {
        Bundle params = new Bundle();
        params.putString("id", String.valueOf(id));
        params.putString("msgid", String.valueOf(minId));
        params.putString("page_size", String.valueOf(pageSize));
        return params;
    }

    /**
     * The discuss being commented on goes under id; forwardFlag is sent as its decimal string.
     */
    public static Bundle createAddDiscussComment(long discussId, String content,
            String username, long classId, int forwardFlag) {
        Bundle params = new Bundle();
        params.putString("content", content);
        params.putString("forwardflag", String.valueOf(forwardFlag));
        params.putString("id", String.valueOf(discussId));
        params.putString("username", username);
        params.putString("clazz_id", String.valueOf(classId));
        params.putString("sendorigin", "a01");
        
        return params;
    }
    
    /**
     * Same keys as createAddDiscussComment, except that fileupload replaces content and type and
     * filename are added.
     */
    public static Bundle createAddDiscussCommentFile(long discussId, String file,
            String username, long classId, int forwardFlag, int type, String filename) {
        Bundle params = new Bundle();
        params.putString("fileupload", file);
        params.putString("forwardflag", String.valueOf(forwardFlag));
        params.putString("id", String.valueOf(discussId));
        params.putString("username", username);
        params.putString("clazz_id", String.valueOf(classId));
        params.putString("type", String.valueOf(type));
        params.putString("filename", filename);
        params.putString("sendorigin", "a01");
        return params;
    }

    public static Bundle createWriteDiscussParams(String content, long classId,
            String picPath, long forwardId, String username) {
        Bundle params = new Bundle();
        params.putString("content", content);
        params.putString("clazz_id", String.valueOf(classId));
        // A null picPath becomes an empty string, so the picpath key always holds a non-null
        // value.
        params.putString("picpath", picPath == null ? "" : picPath);
        // The forward id is sent under o_id as a decimal string, for example 0 becomes "0".
        params.putString("o_id", String.valueOf(forwardId));
        params.putString("username", username);
        params.putString("sendorigin", "a01");
        return params;
    }
    
    
    /**
     * File variant of createWriteDiscussParams. Unlike picPath there, fileUpload and filename get
     * no null substitution.
     */
    public static Bundle createWriteDiscussFileParams(String fileUpload, long classId,
            String filename, long forwardId, int type, String username) {
        Bundle params = new Bundle();
        params.putString("fileupload", fileUpload);
        params.putString("clazz_id", String.valueOf(classId));
        params.putString("filename", filename);
        params.putString("o_id", String.valueOf(forwardId));
        params.putString("type", String.valueOf(type));
        params.putString("username", username);
        params.putString("sendorigin", "a01");
        return params;
    }

    /**
     * Only the discuss id is sent, under id.
     */
    public static Bundle deleteDiscussParams(long id) {
        Bundle params = new Bundle();
        params.putString("id", String.valueOf(id));
        return params;
    }

    /**
     * Pairs the file path with the class id and the sendorigin marker.
     */
    public static Bundle createUploadDiscussImageParams(String filePath,
            long classId) {
        Bundle params = new Bundle();
        params.putString("fileupload", filePath);
        params.putString("clazz_id", String.valueOf(classId));
        params.putString("sendorigin", "a01");
        return params;
    }

    /**
     * Example: (3, 10, 1, 20) gives topicnum "3", city_id "10", pages "1" and pagesize "20".
     */
    public static Bundle createArticleListParams(int topNo, int cityNo,
            int pages, int pageSize) {
        Bundle params = new Bundle();
        params.putString("topicnum", String.valueOf(topNo));
        params.putString("pagesize", String.valueOf(pageSize));
        params.putString("pages", String.valueOf(pages));
        params.putString("city_id", String.valueOf(cityNo));
        return params;
    }
    
    /**
     * The article id is already a string and is stored unchanged.
     */
    public static Bundle createArticleParams(String id) {
        Bundle params = new Bundle();
        params.putString("id", id);
        return params;
    }
    /**
     * Unlike createArticleListParams, this uses page_size with an underscore.
     */
    public static Bundle createTopListParams(int pages, int page_size) {
        Bundle params = new Bundle();
        params.putString("pages", String.valueOf(pages));
        params.putString("page_size", String.valueOf(page_size));
        return params;
    }
    /**
     * usertype is converted to its decimal string; userid is stored as given.
     */
    public static Bundle createAddInviteParams(String userid, int usertype) {
        Bundle params = new Bundle();
        params.putString("userid", userid);
        params.putString("usertype", String.valueOf(usertype));
        return params;
    }
    /**
     * The id is stored as given and type is stored as its decimal string.
     */
    public static Bundle createPraiseParams(String id, int type) {
        Bundle params = new Bundle();
        params.putString("id", id);
        params.putString("type", String.valueOf(type));
        return params;
    }
    
}
