/*
 * Serializable holder whose public fields, including a linked School, are set directly; it has no
 * methods or parsing.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

public class Clazz implements Serializable {

	public int display_order;
	public School school;
	public long remote_id;
	public long id;
	public String name;
	public int type;
	public int available_space;
	public int template_id;
	public String clildren;
}
