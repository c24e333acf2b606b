/*
 * Shared zero-length String and Object arrays for use wherever an empty array is needed.
 */
package com.ralsarex.educloud.ah.task;

public interface EmptyInstance {
    static final String[] EMPTY_STRINGS = new String[0];

    static final Object[] EMPTY_ARRAY = new Object[0];
}
