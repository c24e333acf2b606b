package com.ralsarex.lib.exception;

/**
 * 网络不可用
 */
public class NetworkNotAvaiableException extends Exception {

	private static final long serialVersionUID = 1L;
}
