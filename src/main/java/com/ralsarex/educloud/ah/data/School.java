/*
 * Serializable record of a school with local and remote ids, name, path, type and location fields.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

public class School implements Serializable{
	public long id;
	public long remote_id;
	public String name;
	public String school_path;
	public int type;
	public String city_name;
	public String province_add;
}
