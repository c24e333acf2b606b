// Part of the messaging SDK written for this app (the original SDK can't be had): the conversations held in memory.
package info.emm.messenger;

import info.emm.messenger.MQ.VYMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatManager {
	private static volatile ChatManager Instance = null;
	// keyed by "u" + peer id or "g" + group id
	private final HashMap<String, VYConversation> conversations = new HashMap<String, VYConversation>();

	public static ChatManager getInstance() {
		ChatManager localInstance = Instance;
		if (localInstance == null) {
			synchronized (ChatManager.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new ChatManager();
				}
			}
		}
		return localInstance;
	}

	// The conversation with a peer or group id, made if new. VYService subscribes to the topics of the groups held here.
	public synchronized VYConversation getConversation(String id, VYMessage.ChatType chatType) {
		String chatId = (chatType == VYMessage.ChatType.CHATTYPE_GROUP ? "g" : "u") + id;
		VYConversation chat = findConversation(chatId, chatType);
		return chat != null ? chat : createConversation(chatId, chatType);
	}

	synchronized VYConversation findConversation(String chatId, VYMessage.ChatType chatType) {
		return conversations.get(chatId);
	}

	synchronized VYConversation createConversation(String chatId, VYMessage.ChatType chatType) {
		VYConversation chat = new VYConversation(chatId, chatType);
		conversations.put(chatId, chat);
		if (chatType == VYMessage.ChatType.CHATTYPE_GROUP) {
			VYService.subscribeGroup(chatId.substring(1));
		}
		return chat;
	}

	synchronized ArrayList<String> getGroupIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (String chatId : conversations.keySet()) {
			if (chatId.startsWith("g")) {
				ids.add(chatId.substring(1));
			}
		}
		return ids;
	}

	public synchronized void clear() {
		conversations.clear();
	}
}
