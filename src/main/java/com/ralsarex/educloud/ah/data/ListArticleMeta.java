/*
 * Parses "msglist" into articles and splits them into consecutive groups of four, each wrapped in
 * a ListArticle.
 */
package com.ralsarex.educloud.ah.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListArticleMeta extends BaseData {
    private static final long serialVersionUID = 1517034065830079203L;
    private List<ListArticle> list;
    

    public List<ListArticle> getList() {
		return list;
	}

	public static ListArticleMeta fromJSONObject(JSONObject json) throws JSONException {
    	ListArticleMeta meta = new ListArticleMeta();
    	meta.list = new ArrayList<ListArticle>();
        List<Article> artlist = new ArrayList<Article>();
        try {
			JSONArray jsa = json.getJSONArray("msglist");
			int size = jsa.length();
			// With fewer than four elements no element is parsed and the list stays empty.
			if(size >=4) {
				for(int i = 0; i < size; i++) {
					Article art = Article.fromJsonObject(jsa.getJSONObject(i));
					artlist.add(art);
				}
				// Integer division drops the remainder: 10 elements give 2 groups, items 0-3 and
				// 4-7, and items 8 and 9 are discarded.
				int groups = size/4;
				int start = 0;
				for(int i=0; i<groups; i++) {
					ListArticle group = new ListArticle();
					// Each group is a subList view of artlist, not a copy.
					group.artList = artlist.subList(start, start+4);
					meta.list.add(group);
					start += 4;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return meta;
    }
}
