package com.ralsarex.lib.exception;

/**
 * 服务器返回的业务错误，desc 为失败原因
 */
public class SchoolException extends Exception {

	private static final long serialVersionUID = 1L;

	private String mDesc;

	public SchoolException(String desc) {
		super(desc);
		mDesc = desc;
	}

	public String getDesc() {
		return mDesc;
	}
}
