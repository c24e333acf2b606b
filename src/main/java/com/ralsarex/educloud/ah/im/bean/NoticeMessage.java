/*
 * Turns incoming notice JSON text into a bean, copying fields by key and rewriting the compact
 * timestamp into a dash-and-colon form.
 */
package com.ralsarex.educloud.ah.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息
 */
public class NoticeMessage extends MessageIn{
	private String msg_id;
	private String msg_content;
	private String title;
	private String time;
	private String cityNo;
	
	public String getMsg_id() {
		return msg_id;
	}
	
	/**
	 * Text that is not valid JSON throws from the JSONObject constructor. Any later failure is
	 * caught and ignored, so the returned notice may be only partly filled. Missing keys become
	 * empty strings through optString.
	 */
	public static NoticeMessage fromJson(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		NoticeMessage nm = new NoticeMessage();
		try {
			nm.setType(json.optString("type"));
			nm.msg_id = json.optString("notice_id");
			nm.title =json.optString("title");
			nm.msg_content = json.optString("content");
			nm.cityNo = json.optString("cityno");
			
			//格式化时间
			String tm = json.optString("rosourcetime");
			// A timestamp shorter than 12 characters makes formatTime throw, which the catch
			// absorbs, leaving time null.
			nm.time = formatTime(tm);
		} catch (Exception e) {
		}
		return nm;
	}
	

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}
	public String getMsg_content() {
		return msg_content;
	}
	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getCityNo() {
		return cityNo;
	}

	public void setCityNo(String cityNo) {
		this.cityNo = cityNo;
	}

	/**
	 * Cuts the string by position, for example 12345678901234 becomes 1234-56-78 90:12:34;
	 * everything after index 12 becomes the last part.
	 */
	private static String formatTime(String tm) {
		StringBuffer bf = new StringBuffer();
		bf.append(tm.substring(0, 4));
		bf.append("-");
		bf.append(tm.substring(4, 6));
		bf.append("-");
		bf.append(tm.substring(6, 8));
		bf.append(" ");
		bf.append(tm.substring(8, 10));
		bf.append(":");
		bf.append(tm.substring(10,12));
		bf.append(":");
		bf.append(tm.substring(12));
		return bf.toString();
	}
}
