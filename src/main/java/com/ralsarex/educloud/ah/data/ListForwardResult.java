/*
 * Parses the "msglist" JSON array into Forward objects in array order and records how many were
 * read.
 */
package com.ralsarex.educloud.ah.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListForwardResult extends BaseData {
    private static final long serialVersionUID = 3554288208650995755L;
    private List<Forward> mForwards;
    private int mCount;

    public static ListForwardResult fromJsonObject(JSONObject json)
            throws JSONException
    {
        // A missing msglist or a failing element throws JSONException, so no partial result is
        // returned.
        JSONArray jsonArray = json.getJSONArray("msglist");
        final int size = jsonArray.length();
        ListForwardResult result = new ListForwardResult();
        result.mForwards = new ArrayList<Forward>(size);

        for (int i = 0; i < size; i++)
        {
            result.mForwards
                    .add(Forward.fromJsonObject(jsonArray.getJSONObject(i)));
        }
        result.mCount = size;
        return result;
    }

    /**
     * Equals the list size right after parsing, and is 0 for an empty array.
     */
    public int getCount() {
        return mCount;
    }

    public List<Forward> getForwards() {
        return mForwards;
    }
}
