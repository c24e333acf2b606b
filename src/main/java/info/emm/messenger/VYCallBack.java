// Part of the messaging SDK written for this app (the original SDK can't be had): result of IMClient.login.
package info.emm.messenger;

/**
 * Called once the login is accepted; a refusal or failure goes to onError instead.
 */
public interface VYCallBack {
	void onSuccess();

	// code: -10000 network or reply error, -10001 .. -10007 the server's refusals
	void onError(int code);
}
