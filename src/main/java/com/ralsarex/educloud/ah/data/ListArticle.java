/*
 * Turns the "msglist" JSON array into Article objects, one per element, kept in array order.
 */
package com.ralsarex.educloud.ah.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListArticle extends BaseData {
    private static final long serialVersionUID = 1517034065830079203L;
    
    /**
     * Public, so ListArticleMeta can assign sublists to it directly.
     */
    public List<Article> artList;
    
    
    public static ListArticle fromJsonObject(JSONObject json) throws JSONException {
    	ListArticle lstArt = new ListArticle();
        
        // A missing or non-array msglist, or any failing element, throws JSONException, so no
        // partial list is returned.
        JSONArray jsa = json.getJSONArray("msglist");
        int size = jsa.length();
        lstArt.artList = new ArrayList<Article>(size);
        for (int i = 0; i < size; i++) {
            Article art = Article.fromJsonObject(jsa.getJSONObject(i));
            lstArt.artList.add(art);
        }
        
        return lstArt;
    }
    
    public List<Article> getArtList() {
		return artList;
	}
}
