package com.ralsarex.educloud.ah;

/**
 * 数据类型常量
 */
public interface ConstsNew {

	/** 任务结果的类型码（各处直接写数字） */
	public interface DATA_TYPE {
	}
}
