/*
 * Error data carrying an integer error type, set either through the int constructor or later
 * through setErrorType.
 */
package com.ralsarex.educloud.ah.data;

// 封装远程错误信息
public class RemoteErrorData extends ErrorData {

    private static final long serialVersionUID = 8210549516392211676L;

    /**
     * 1:表示网络异常
     */
    public static final int ERROR_NETWORK = 1;

    private int mErrorType = 0;

    public RemoteErrorData(int errorType) {
        super(null);
        mErrorType = errorType;
    }

    /**
     * Wraps the exception; the error type stays 0 until setErrorType is called.
     */
    public RemoteErrorData(Exception e) {
        super(e);
    }

    public int getErrorType() {
        return mErrorType;
    }

    public void setErrorType(int errorType) {
        this.mErrorType = errorType;
    }

}
