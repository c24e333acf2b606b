/*
 * Per-date attendance summary holding a total student count and two absence counts, all starting
 * at 0, with a null date until set.
 */
package com.ralsarex.educloud.ah.data;

public class StudentAttenSum {
	String date;
	int stuCount = 0; // 总人数
	int askLeave = 0; // 请假
	int leave = 0;// 旷课

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getStuCount() {
		return stuCount;
	}

	public void setStuCount(int stuCount) {
		this.stuCount = stuCount;
	}

	public int getAskLeave() {
		return askLeave;
	}

	public void setAskLeave(int askLeave) {
		this.askLeave = askLeave;
	}

	public int getLeave() {
		return leave;
	}

	public void setLeave(int leave) {
		this.leave = leave;
	}

}
