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
	private int ispriased = -1;
	private List<ImageBean> imageList = new ArrayList<ImageBean>();
	private List<CommentBean> commentList = new ArrayList<CommentBean>();
	private Map<Object, PriasedBean> priasedList = new LinkedHashMap<Object, PriasedBean>();

	public static Dynamic fromJsonObject(JSONObject json) {
		Dynamic dic = new Dynamic();
		dic.dynamic_id = json.optString("dynamic_id");
		dic.userid = json.optString("userid");
		dic.name = json.optString("name");
		dic.avatar = json.optString("avatar");
		dic.role = json.optInt("role");
		dic.type = json.optInt("type");
		dic.time = json.optString("time");
		dic.content = json.optString("content");
		dic.content_type = json.optInt("content_type", 1);
		dic.commentnum = json.optInt("commentnum");
		dic.praisednum = json.optInt("praisednum");
		dic.ispriased = json.optInt("ispriased", -1);
		JSONArray images = json.optJSONArray("imagelist");
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject obj = images.optJSONObject(i);
			dic.imageList.add(new ImageBean(obj.optString("image"), obj.optInt("type")));
		}
		JSONArray comments = json.optJSONArray("commentlist");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			dic.commentList.add(CommentBean.fromJsonObject(comments.optJSONObject(i)));
		}
		JSONArray praises = json.optJSONArray("priasedlist");
		for (int i = 0; praises != null && i < praises.length(); i++) {
			PriasedBean be = PriasedBean.fromJsonObject(praises.optJSONObject(i));
			dic.priasedList.put(be.getUser_id(), be);
		}
		return dic;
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
