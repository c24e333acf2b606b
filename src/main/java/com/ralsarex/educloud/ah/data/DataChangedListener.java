/*
 * Single-method callback for data changes that passes one int value.
 */
package com.ralsarex.educloud.ah.data;

/**
 * 
 * 默认的数据改变监听 
 *
 */
public interface DataChangedListener {
    void onDataChanged(int loop);
}
