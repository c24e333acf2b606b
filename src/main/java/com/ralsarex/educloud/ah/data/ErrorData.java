/*
 * Wraps an exception in a BaseData subtype so a failure can be passed wherever BaseData is
 * accepted.
 */
package com.ralsarex.educloud.ah.data;

public class ErrorData extends BaseData {
    private static final long serialVersionUID = 3926401401041911327L;
    
    private Exception mException;
    
    public ErrorData(Exception e) {
        mException = e;
    }
    
    public Exception getException() {
        return mException;
    }
}
