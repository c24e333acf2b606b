package com.ralsarex.lib.exception;

/**
 * 服务器异常（HTTP 状态码不是 200）
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
