// Part of the messaging SDK written for this app (the original SDK can't be had): the local store of dialogs and messages.
package info.emm.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import info.emm.messenger.MQ.VYMessage;

import java.io.File;

public class MessagesStorage {
	private static volatile MessagesStorage Instance = null;
	private static volatile Context applicationContext = null;
	private SQLiteDatabase database = null;

	static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public static MessagesStorage getInstance() {
		MessagesStorage localInstance = Instance;
		if (localInstance == null) {
			synchronized (MessagesStorage.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new MessagesStorage();
				}
			}
		}
		return localInstance;
	}

	private File databaseFile() {
		return applicationContext.getDatabasePath("emm_messages.db");
	}

	public synchronized void openDatabase() {
		if (database != null || applicationContext == null) {
			return;
		}
		File file = databaseFile();
		file.getParentFile().mkdirs();
		database = SQLiteDatabase.openOrCreateDatabase(file, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS messages(mid TEXT PRIMARY KEY, did TEXT, type INTEGER, chat_type INTEGER, direct INTEGER, status INTEGER, sender TEXT, receiver TEXT, date INTEGER, body TEXT, local_url TEXT, remote_url TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS dialogs(did TEXT PRIMARY KEY, last_mid TEXT, date INTEGER, unread_count INTEGER)");
	}

	// Closes and deletes the store (logout).
	public synchronized void cleanUp() {
		if (database != null) {
			database.close();
			database = null;
		}
		if (applicationContext != null) {
			SQLiteDatabase.deleteDatabase(databaseFile());
		}
	}

	// Writes the message (replacing one with the same id) and its dialog's last message and unread count.
	public synchronized void putDialogsAndMessages(VYMessage msg) {
		openDatabase();
		if (database == null) {
			return;
		}
		String peer = msg.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP || msg.getDirect() == VYMessage.Direct.SEND ? msg.getTo() : msg.getFrom();
		String did = (msg.getChatType() == VYMessage.ChatType.CHATTYPE_GROUP ? "g" : "u") + peer;
		String body = null, localUrl = null, remoteUrl = null;
		MQ.MessageBody b = msg.getBody();
		if (b instanceof MQ.textMessageBody) {
			body = ((MQ.textMessageBody) b).getMessage();
		} else if (b instanceof MQ.cmdMessageBody) {
			body = ((MQ.cmdMessageBody) b).action;
		} else if (b instanceof MQ.voiceMessageBody) {
			body = String.valueOf(((MQ.voiceMessageBody) b).getDuration());
			localUrl = ((MQ.voiceMessageBody) b).getFullPath();
		} else if (b instanceof MQ.FileMessageBody) {
			body = ((MQ.FileMessageBody) b).getFileName();
			localUrl = ((MQ.FileMessageBody) b).getLocalUrl();
			remoteUrl = ((MQ.FileMessageBody) b).getRemoteUrl();
		}
		ContentValues cv = new ContentValues();
		cv.put("mid", msg.getMsgId());
		cv.put("did", did);
		cv.put("type", msg.getType().ordinal());
		cv.put("chat_type", msg.getChatType().ordinal());
		cv.put("direct", msg.getDirect().ordinal());
		cv.put("status", msg.getStatus().ordinal());
		cv.put("sender", msg.getFrom());
		cv.put("receiver", msg.getTo());
		cv.put("date", msg.getMsgTime());
		cv.put("body", body);
		cv.put("local_url", localUrl);
		cv.put("remote_url", remoteUrl);
		database.replace("messages", null, cv);
		ContentValues dialog = new ContentValues();
		dialog.put("did", did);
		dialog.put("last_mid", msg.getMsgId());
		dialog.put("date", msg.getMsgTime());
		dialog.put("unread_count", ChatManager.getInstance().getConversation(peer, msg.getChatType()).getUnReadCount());
		database.replace("dialogs", null, dialog);
	}
}
