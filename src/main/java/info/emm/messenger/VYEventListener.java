// Part of the messaging SDK written for this app (the original SDK can't be had): message events.
package info.emm.messenger;

import info.emm.messenger.MQ.VYMessage;

public interface VYEventListener {
	/**
	 * VYService drops the broker's echo of this account's own group messages before calling
	 * IMClient, so they never arrive here.
	 */
	void onMessageArrival(VYMessage message);

	// the broker has acknowledged a sent message; its status is SUCCESS
	void onSendMessageResponse(VYMessage message);
}
