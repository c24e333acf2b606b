// Part of the messaging SDK written for this app (the original SDK can't be had): one chat held in memory.
package info.emm.messenger;

import info.emm.messenger.MQ.VYMessage;

import java.util.LinkedHashMap;

public class VYConversation {
	private final String chatId;
	private final VYMessage.ChatType chatType;
	/**
	 * Keyed by message id; LinkedHashMap keeps first-insertion order, so replacing a message with
	 * the same id keeps its place in the chat.
	 */
	private final LinkedHashMap<String, VYMessage> messages = new LinkedHashMap<String, VYMessage>();
	private long date;
	private String lastMid;
	private VYMessage message;
	private int unReadCount;

	VYConversation(String chatId, VYMessage.ChatType chatType) {
		this.chatId = chatId;
		this.chatType = chatType;
	}

	/**
	 * Every accessor synchronizes on this conversation, so a value written through one thread is
	 * seen by another that reads it through these methods.
	 */
	synchronized void setDate(long date) { this.date = date; }
	synchronized void setLastMid(String lastMid) { this.lastMid = lastMid; }
	synchronized void setMessage(VYMessage message) { this.message = message; }
	public synchronized int getUnReadCount() { return unReadCount; }
	public synchronized void setUnReadCount(int unReadCount) { this.unReadCount = unReadCount; }

	// a message already held (same id) is replaced
	synchronized void addMessage(VYMessage msg) {
		messages.put(msg.getMsgId(), msg);
	}

	// state 1 = sent
	synchronized void updateMessageSendState(String msgId, int state) {
		VYMessage msg = messages.get(msgId);
		// An id this conversation does not hold is ignored.
		if (msg != null) {
			// Any state other than 1, such as 0 or 2, marks the message FAILED.
			msg.setStatus(state == 1 ? VYMessage.Status.SUCCESS : VYMessage.Status.FAILED);
		}
	}
}
