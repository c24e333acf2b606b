/*
 * An empty serializable type used as an offline message's content.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

/** 离线消息的内容（OffLineMessage.message） */
public class OffLineImMessage implements Serializable {

	private static final long serialVersionUID = 1L;
}
