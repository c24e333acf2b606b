/*
 * Serializable holder for a pushed message's id, title, name, content and type; Gson maps the
 * "messageType" key onto messageType.
 */
package com.ralsarex.educloud.ah.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushMessageContentWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	public long id;
	public String title;
	public String name;
    public String content;
    @SerializedName("messageType")
    public int messageType;
    
}
