/*
 * Generic response wrapper pairing a numeric code and a value with a payload typed T.
 */
package com.ralsarex.educloud.ah.data.clazzwork;

import com.ralsarex.educloud.ah.data.BaseData;

public class CommonRet<T> extends BaseData{

    private static final long serialVersionUID = 1L;

    public int code;
    public String value;
    
    public T list;
    
    
}
