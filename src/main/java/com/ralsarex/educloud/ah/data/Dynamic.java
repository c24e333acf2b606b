/*
 * Parses a class-space post, with its images, comments and praises, from one JSON object into a
 * Serializable bean. Scalar fields come straight from their keys. The three arrays become a list
 * of ImageBean, a list of CommentBean and a map of PriasedBean keyed by user id. The two counts
 * and the praised flag have setters and are the only state a caller changes after parsing.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级空间的一条动态（或公告）：content_type 1 文字，2 图片，3 声音；ispriased 0 已赞，-1 未赞
 */
public class Dynamic implements Serializable {

	private static final long serialVersionUID = -4470317934719617215L;
	private String dynamic_id;
	private String userid;
	private String name;
	private String avatar;
	private int role;
	private int type;
	private String time;
	private String content;
	private int content_type;
	private int commentnum;
	private int praisednum;
	/**
	 * Starts at -1, and fromJsonObject keeps -1 when the ispriased key is missing.
	 */
	private int ispriased = -1;
	private List<ImageBean> imageList = new ArrayList<ImageBean>();
	private List<CommentBean> commentList = new ArrayList<CommentBean>();
	/**
	 * Keyed by each praise's user id in arrival order, so a user appears at most once. A repeated
	 * id replaces the earlier value but keeps its original position.
	 */
	private Map<Object, PriasedBean> priasedList = new LinkedHashMap<Object, PriasedBean>();

	public static Dynamic fromJsonObject(JSONObject json) {
		Dynamic dynamic = new Dynamic();
		dynamic.dynamic_id = json.optString("dynamic_id");
		dynamic.userid = json.optString("userid");
		dynamic.name = json.optString("name");
		dynamic.avatar = json.optString("avatar");
		dynamic.role = json.optInt("role");
		dynamic.type = json.optInt("type");
		dynamic.time = json.optString("time");
		dynamic.content = json.optString("content");
		// A missing content_type counts as 1, which is text.
		dynamic.content_type = json.optInt("content_type", 1);
		dynamic.commentnum = json.optInt("commentnum");
		dynamic.praisednum = json.optInt("praisednum");
		dynamic.ispriased = json.optInt("ispriased", -1);
		JSONArray images = json.optJSONArray("imagelist");
		// Each loop also tests the array for null, so a missing key leaves its collection empty.
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject imageJson = images.optJSONObject(i);
			// Each image pairs its relative path with its type; missing values become "" and 0.
			dynamic.imageList.add(new ImageBean(imageJson.optString("image"), imageJson.optInt("type")));
		}
		JSONArray comments = json.optJSONArray("commentlist");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			dynamic.commentList.add(CommentBean.fromJsonObject(comments.optJSONObject(i)));
		}
		JSONArray praises = json.optJSONArray("priasedlist");
		for (int i = 0; praises != null && i < praises.length(); i++) {
			PriasedBean praise = PriasedBean.fromJsonObject(praises.optJSONObject(i));
			dynamic.priasedList.put(praise.getUser_id(), praise);
		}
		return dynamic;
	}

	public String getDynamic_id() {
		return dynamic_id;
	}

	public String getUserid() {
		return userid;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getRole() {
		return role;
	}

	public int getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public int getContent_type() {
		return content_type;
	}

	public List<ImageBean> getImageList() {
		return imageList;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public void setCommentnum(int commentnum) {
		this.commentnum = commentnum;
	}

	public List<CommentBean> getCommentList() {
		return commentList;
	}

	public int getPraisednum() {
		return praisednum;
	}

	public void setPraisednum(int praisednum) {
		this.praisednum = praisednum;
	}

	public int getIspriased() {
		return ispriased;
	}

	public void setIspriased(int ispriased) {
		this.ispriased = ispriased;
	}

	public Map<Object, PriasedBean> getPriasedList() {
		return priasedList;
	}
}
