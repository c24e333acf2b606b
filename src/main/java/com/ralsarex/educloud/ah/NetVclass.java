/*
 * Keeps process-wide static state about the current user: a teacher flag, the short-number status
 * (-1, 0 or 1) and the set of class ids.
 */
package com.ralsarex.educloud.ah;

import java.util.Collection;
import java.util.HashSet;

/**
 * 当前用户的 V 网（短号）状态
 */
public class NetVclass {

	public static boolean IS_TEACHER = false;

	/** -1 不是 V 网用户，0 未开通，1 已开通 */
	public static int HAS_SHORTDN = -1;

	/** 当前用户所在班级的 id */
	public static Collection<Long> CLAZZID = new HashSet<Long>();
}
