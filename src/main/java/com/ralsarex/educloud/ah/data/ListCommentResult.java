/*
 * Parses the "msglist" JSON array into Comment objects and records how many were read. The two
 * factories share the same loop and differ only in the Comment parser applied to each element.
 */
package com.ralsarex.educloud.ah.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCommentResult extends BaseData {
    private static final long serialVersionUID = 3554288208650995755L;
    private List<Comment> mComments;
    private int mCount;

    public static ListCommentResult fromJsonObject(JSONObject json)
            throws JSONException
    {
        // A missing msglist or any failing element throws JSONException out of the factory, so no
        // partial result is returned.
        JSONArray jsonArray = json.getJSONArray("msglist");
        final int size = jsonArray.length();
        ListCommentResult result = new ListCommentResult();
        result.mComments = new ArrayList<Comment>(size);

        for (int i = 0; i < size; i++)
        {
            result.mComments.add(Comment.fromJsonObject(jsonArray
                    .getJSONObject(i)));
        }
        // The count is the array length, which equals the list size right after parsing.
        result.mCount = size;
        return result;
    }
    
 // 讨论区
    public static ListCommentResult fromDiscussCommentJsonObject(JSONObject json)
            throws JSONException
    {
        JSONArray jsonArray = json.getJSONArray("msglist");
        final int size = jsonArray.length();
        ListCommentResult result = new ListCommentResult();
        result.mComments = new ArrayList<Comment>(size);

        for (int i = 0; i < size; i++)
        {
            // Uses the discussion-area Comment parser in place of Comment.fromJsonObject.
            result.mComments.add(Comment.fromDiscussCommentJsonObject(jsonArray
                    .getJSONObject(i)));
        }
        result.mCount = size;
        return result;
    }

    public int getCount()
    {
        return mCount;
    }

    public List<Comment> getComments()
    {
        // Returns the stored list itself, not a copy.
        return mComments;
    }
}
