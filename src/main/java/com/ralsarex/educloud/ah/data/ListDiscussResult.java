/*
 * Parses the "msglist" JSON array into Discuss objects and records how many were read. Each
 * Discuss also gets the forwarded discuss parsed from the same element.
 */
package com.ralsarex.educloud.ah.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDiscussResult extends BaseData
{
    private static final long serialVersionUID = 386873696382290804L;
    private List<Discuss> mDiscussList;
    private int mCount;

    public static ListDiscussResult fromJsonObject(JSONObject json)
            throws JSONException
    {
        JSONArray jsonArray = json.getJSONArray("msglist");
        int size = jsonArray.length();
        ListDiscussResult result = new ListDiscussResult();
        result.mDiscussList = new ArrayList<Discuss>(size);

        for (int i = 0; i < size; i++)
        {
            JSONObject item = jsonArray.getJSONObject(i);
            // Each element is parsed twice: first as the discuss itself, then by
            // fromForwardJsonObject for its forwarded part.
            Discuss discuss = Discuss.fromJsonObject(item);
            discuss.setForwardedDiscuss(Discuss.fromForwardJsonObject(item));
            result.mDiscussList.add(discuss);
        }
        // The count equals the array length; a missing msglist throws before it is set.
        result.mCount = size;
        return result;
    }

    public int getCount()
    {
        return mCount;
    }

    public List<Discuss> getDiscusses()
    {
        return mDiscussList;
    }
}
