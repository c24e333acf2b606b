/*
 * Stands in for the app's chat service binder so login tests can read back what the app passed to
 * it. install() logs the IM SDK out, then registers a new double as the binder Robolectric hands
 * out when the app binds to ChatService. login() records the token, name and uid, and ready()
 * reports true from then until logout().
 */
package com.ralsarex.educloud.ah.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.ralsarex.educloud.ah.im.IUploadFileListener;
import com.ralsarex.educloud.ah.im.service.ChatService;
import com.ralsarex.educloud.ah.im.service.IChatService;

import info.emm.messenger.IMClient;

import org.robolectric.RuntimeEnvironment;

/**
 * Test double bound in place of ChatService (the chat area's), for tests of the login that only check what
 * the app asks of it: Robolectric otherwise binds it with a null binder. {@link #install()} also logs the
 * IM SDK out, as the menu's logout does: its singleton outlives Robolectric's reset between tests.
 */
public class ChatServiceDouble extends IChatService.Stub {
	/**
	 * These are public so tests can read the arguments of the last login call. They stay null and
	 * 0 until one arrives.
	 */
	public String token, name;
	public long uid;

	public static ChatServiceDouble install() {
		IMClient.getInstance().logOut();
		ChatServiceDouble chat = new ChatServiceDouble();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ChatService.class), chat);
		return chat;
	}

	@Override
	public void login(String token, String name, long uid) {
		this.token = token;
		this.name = name;
		this.uid = uid;
	}

	@Override
	public boolean ready() {
		return token != null;
	}

	@Override
	public void setActiveBuddyId(long buddyId, int chattype) {
	}

	@Override
	public void logout() {
		// Only the token is cleared, so name and uid still hold the last login after ready() turns
		// false.
		token = null;
	}

	@Override
	public void send(String message) {
	}

	@Override
	public void sendPicFile(long buddyId, String filePath, int chattype, long id, int threadtype) {
	}

	@Override
	public void sendVoiceFile(long buddyId, String filePath, int chattype, int time, long id, int threadtype) {
	}

	@Override
	public boolean getNotifyStatus(long userId, String key) {
		// This always returns true, and setNotifyStatus keeps nothing, so a changed setting never
		// reads back.
		return true;
	}

	@Override
	public void setNotifyStatus(long userId, String key, boolean opened) {
	}

	@Override
	public void registerUploadListener(IUploadFileListener listener) {
	}

	@Override
	public void unregisterUploadListener(IUploadFileListener listener) {
	}
}
