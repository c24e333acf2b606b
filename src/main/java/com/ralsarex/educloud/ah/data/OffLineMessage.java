/*
 * Serializable wrapper around an OffLineImMessage; nothing here assigns _id, so a newly built
 * instance reports 0 from get_id.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

public class OffLineMessage implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int _id;
	public OffLineImMessage message;
	public int get_id() {
		return _id;
	}
	
	public OffLineImMessage getMessage() {
		return message;
	}
	public void setMessage(OffLineImMessage message) {
		this.message = message;
	}
	
}
