package com.ralsarex.educloud.ah.im.service;

import com.ralsarex.educloud.ah.im.IUploadFileListener;

/** 聊天服务（ChatService）的接口 */
interface IChatService {
	boolean ready();
	void setActiveBuddyId(long buddyId, int chattype);
	void login(String token, String name, long uid);
	void logout();
	void send(String message);
	void sendPicFile(long buddyId, String filePath, int chattype, long id, int threadtype);
	void sendVoiceFile(long buddyId, String filePath, int chattype, int time, long id, int threadtype);
	boolean getNotifyStatus(long userId, String key);
	void setNotifyStatus(long userId, String key, boolean opened);
	void registerUploadListener(IUploadFileListener listener);
	void unregisterUploadListener(IUploadFileListener listener);
}
