// Part of the messaging SDK written for this app (the original SDK can't be had): connection state of the message transport.
package info.emm.messenger;

/**
 * Implemented by the app to follow the transport; each connect attempt, successful or not, ends in
 * onConnected with its code.
 */
public interface VYConnectionListener {
	// 0 = connected; otherwise the broker's or transport's code + 10
	void onConnected(int code);

	// 0 = lost with the network up, 1 = network down, 2 = the account logged in elsewhere
	void onDisconnected(int code);
}
