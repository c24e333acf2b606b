/*
 * Sends plain GET requests to the local server on port 8801 and parses each reply body as one JSON
 * object, with command building the main-API query and delegating to get. newParent and
 * resetPassword each run the same SMS sequence: ask the server to send a code, read that code back
 * through the smscode test endpoint, then submit it with the MD5 of the password. The order is
 * required, because smsCode only finds a code after sendSMSCode has issued one. A nonzero "ret"
 * throws AssertionError, while a reply without "ret" reads as 0 and passes.
 */
package com.ralsarex.educloud.ah.login;

import com.ralsarex.educloud.ah.utils.Utilities;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Plain HTTP calls to the replacement server's main API (port 8801), for a test's own set-up steps. */
class ServerCalls {

	/** GET path?query, the reply as JSON. */
	static JSONObject get(String pathAndQuery) throws Exception {
		// A new connection is opened for every call and disconnected in the finally block.
		// getInputStream throws for an HTTP error status, so a failing call surfaces as an
		// exception rather than as JSON.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8801" + pathAndQuery).openConnection();
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The whole body is buffered before decoding as UTF-8, so multi-byte characters are
			// never split. A body that is not a JSON object makes the JSONObject constructor
			// throw.
			return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			conn.disconnect();
		}
	}

	/** A main-API command, its parameters given as name, value pairs in the query. */
	static JSONObject command(String... kv) throws Exception {
		StringBuilder q = new StringBuilder("/classSpace/module/terminalTYPT/terminalTYPT?");
		for (int i = 0; i < kv.length; i += 2) {
			// kv is read in pairs: names are appended as they are, and values are URL-encoded. For
			// example, ("commandtype","register","account","137…") gives
			// "commandtype=register&account=137…". An odd-length kv throws
			// ArrayIndexOutOfBoundsException at kv[i + 1].
			q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return get(q.toString());
	}

	/** A phone number no account has yet. */
	static String newPhone() {
		// Eight digits come from the microsecond clock modulo 10^8, zero-padded. For example,
		// nanoTime 123456789012345 gives 123456789012, then 56789012, so the result is
		// "13756789012". Two calls in the same microsecond return the same number.
		return "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
	}

	/** The SMS code the server last issued to the phone number (what its owner would read). */
	static String smsCode(String phone) throws Exception {
		return get("/test/smscode?account=" + phone).getString("code");
	}

	/** Registers a new parent account with its own steps on the server (sendSMSCode, register); its phone number. */
	static String newParent(String password) throws Exception {
		String phone = newPhone();
		// The sendSMSCode reply is not checked here; a failed send shows up later, when smsCode
		// finds no "code" (getString throws) or register is refused.
		command("commandtype", "sendSMSCode", "account", phone, "smsType", "1");
		JSONObject r = command("commandtype", "register", "account", phone, "password", Utilities.md5(password),
				"smsCode", smsCode(phone));
		if (r.optInt("ret") != 0) {
			throw new AssertionError("register: " + r);
		}
		return phone;
	}

	/** Resets the account's password with the server's own steps (sendSMSCode, resetPassword). */
	static void resetPassword(String phone, String password) throws Exception {
		// Uses the same two steps as newParent, with smsType 2 instead of 1; the account must
		// already exist for the reset to return ret 0.
		command("commandtype", "sendSMSCode", "account", phone, "smsType", "2");
		JSONObject r = command("commandtype", "resetPassword", "account", phone, "password", Utilities.md5(password),
				"smsCode", smsCode(phone));
		if (r.optInt("ret") != 0) {
			throw new AssertionError("resetPassword: " + r);
		}
	}
}
