/*
 * Holds the server endpoints and one shared teacher flag. Every terminal command posts to the
 * single SERVER_URL and is told apart by its commandtype parameter, so each named SERVER_*
 * constant below resolves to that same string. Image and group-avatar addresses are built by
 * prefixing IMAGE_IP.
 */
package com.ralsarex.educloud.ah;

/**
 * 服务器地址与全局常量
 */
public class Consts {

	/** 服务器主机 */
	public static final String SERVER_HOST = "edu.example:8801";

	/**
	 * SERVER_IP is the host with an http scheme in front; DynamicDetailActivity appends
	 * "/educloud_share/" to it for avatars and images.
	 */
	public static final String SERVER_IP = "http://" + SERVER_HOST;

	/** 终端接口：以 commandtype 区分命令 */
	public static final String SERVER_URL = SERVER_IP + "/classSpace/module/terminalTYPT/terminalTYPT";

	public static final String SERVER_URL_TEST = SERVER_URL;

	public static final String SERVER_sendSMSCode = SERVER_URL;

	public static final String SERVER_getMessageList = SERVER_URL;

	public static final String SERVER_getMessageDetail = SERVER_URL;

	public static final String SERVER_messageRead = SERVER_URL;

	public static final String SERVER_messageReplied = SERVER_URL;

	public static final String SERVER_sendMessageAttachment = SERVER_URL;

	/** 门户页面：当前帐号班级的课程表（参数 userid） */
	public static final String SERVER_TIMETABLE = "http://portal.example:8080/timetable";

	/** 图片地址前缀 */
	public static final String IMAGE_IP = "http://app-server.example:8801/classSpace";

	/** 群组头像地址前缀 */
	public static final String HOST_GROUP_AVATAR = IMAGE_IP + "/upload/group/";

	/** 当前用户是否老师 */
	public static Boolean is_Teacher = false;

	/** 版本查询时上报的服务器标识 */
	public static String getServer() {
		return SERVER_HOST;
	}
}
