/*
 * Constants for outgoing messages: the key under which a message names its action, and the action
 * values that subclasses put under it.
 */
package com.ralsarex.educloud.ah.im.bean;

public class Action extends MessageOut {
	public static final String KEY_ACTION = "action";

	public static final String VALUE_LOGIN = "login";
	public static final String VALUE_SEND = "send";
	public static final String VALUE_HB = "hb";
	public static final String VALUE_GET_CONTACT = "roster";
	public static final String VALUE_CREATE_GROUP = "create_group";
	public static final String VALUE_EXIT_GROUP = "quit_group";
}
