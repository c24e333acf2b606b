/*
 * Contract for tasks that accept a RequestManager and can be stopped, either immediately or not.
 */
package com.ralsarex.educloud.ah.task;

public interface IManageableTask {
    boolean stop(boolean immediately);

    void setRequestManager(RequestManager mgr);
}
