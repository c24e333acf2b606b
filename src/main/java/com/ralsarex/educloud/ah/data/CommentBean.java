/*
 * Builds a comment in one of two ways: from JSON, with one level of replies taken from the
 * "ocommentlist" array, or from a CursorHelper row that carries only the four basic fields.
 * Replies are plain CommentBean objects that also carry the id and user of the comment they
 * answer. getCommentList hides a null reply list behind an empty one.
 */
package com.ralsarex.educloud.ah.data;

import com.ralsarex.educloud.ah.utils.CursorHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentBean implements Serializable
{

    private static final long serialVersionUID = 2390191383203726556L;
    private String c_id;
    private String user_id;
    private String user_name;
    private String content;
    private String oc_id;
    private String ouser_id;
    private String ouser_name;
    private List<CommentBean> commentList;
    
    /**
     * Each getString throws on a missing key; the catch prints the error and returns the bean with
     * whatever fields were set before the failure.
     */
    public static CommentBean fromJsonObject(JSONObject json) {
    	CommentBean comment = new CommentBean();
    	
    	try {
			comment.setC_id(json.getString("c_id"));
			comment.setUser_id(json.getString("user_id"));
			comment.setUser_name(json.getString("user_name"));
			comment.setContent(json.getString("content"));
			// Without this key, or when it is JSON null, commentList stays null.
			if(json.has("ocommentlist")&&!json.isNull("ocommentlist")){
			JSONArray replyArray = json.getJSONArray("ocommentlist");
			
			List<CommentBean> replies =new ArrayList<CommentBean>();
	        for (int j = 0; j < replyArray.length(); j++) {
	        JSONObject replyJson = replyArray.getJSONObject(j);
	        // Replies are read inline, not through this method, so a reply's own ocommentlist is
	        // ignored and every reply must have oc_id, ouser_id and ouser_name.
	        CommentBean reply = new CommentBean();
	        reply.setC_id(replyJson.getString("c_id"));
    	    reply.setUser_id(replyJson.getString("user_id"));
    	    reply.setUser_name(replyJson.getString("user_name"));
    	    reply.setContent(replyJson.getString("content"));
    	    reply.setOc_id(replyJson.getString("oc_id"));
			reply.setOuser_id(replyJson.getString("ouser_id"));
			reply.setOuser_name(replyJson.getString("ouser_name"));
			replies.add(reply);}
			// If any reply fails, this line is skipped and the comment ends with no replies, even
			// those already parsed.
			comment.setCommentList(replies);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comment;
    }
    
    public static CommentBean fromCursorHelper(CursorHelper helper) {
        CommentBean comment = new CommentBean();
        // The cursor columns are userid and username, unlike the JSON keys, and no reply fields or
        // replies are read here.
        comment.c_id =(helper.getString("c_id"));
        comment.user_id = (helper.getString("userid"));
        comment.user_name=(helper.getString("username"));
        comment.content=(helper.getString("content"));
        return comment;
    }
    
	public String getC_id() {
		return c_id;
	}
	public void setC_id(String c_id) {
		this.c_id = c_id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getOc_id() {
		return oc_id;
	}
	public void setOc_id(String oc_id) {
		this.oc_id = oc_id;
	}
	public String getOuser_id() {
		return ouser_id;
	}
	public void setOuser_id(String ouser_id) {
		this.ouser_id = ouser_id;
	}
	public String getOuser_name() {
		return ouser_name;
	}
	public void setOuser_name(String ouser_name) {
		this.ouser_name = ouser_name;
	}
	public List<CommentBean> getCommentList() {
		// Returns a new empty list each time, so adding to it does not change the bean.
		if (commentList == null)
        {
            return new ArrayList<CommentBean>();
        }
		return commentList;
	}
	public void setCommentList(List<CommentBean> commentList) {
		this.commentList = commentList;
	}

   
}
