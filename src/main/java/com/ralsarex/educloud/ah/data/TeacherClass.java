/*
 * A plain holder of a taught class's id and name, filled only through setters; id is 0 and name is
 * null until they are set.
 */
package com.ralsarex.educloud.ah.data;

/**
 * A class a teacher teaches (row of SchoolDB's teacher_class).
 */
public class TeacherClass {

	private long id;

	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
