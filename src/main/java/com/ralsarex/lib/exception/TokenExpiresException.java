package com.ralsarex.lib.exception;

/**
 * 认证过期（result == -10000）
 */
public class TokenExpiresException extends Exception {

	private static final long serialVersionUID = 1L;
}
