/*
 * Serializable base for the data classes; its toString just returns Object's default
 * class-name-and-hash form.
 */
package com.ralsarex.educloud.ah.data;

import java.io.Serializable;

public class BaseData implements Serializable {
    private static final long serialVersionUID = -3315314175507739235L;
    
    @Override
    public String toString() {
        return super.toString();
    }
}
