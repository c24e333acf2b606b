/*
 * Keeps a lock-guarded list of tasks. manageTask adds a task and hands it this manager. stopTask
 * and stopAll take tasks out of the list under the lock, then call stop(true) on each outside it.
 */
package com.ralsarex.educloud.ah.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the running tasks so that they can be stopped by class or all at once. A task leaves by
 * itself through removeTask when it ends.
 */
public class RequestManager {

    private final List<IManageableTask> mTasks = new ArrayList<IManageableTask>();

    public void manageTask(IManageableTask task) {
        synchronized (mTasks) {
            mTasks.add(task);
        }
        // Called outside the lock; the task later uses the manager to remove itself.
        task.setRequestManager(this);
    }

    public void removeTask(IManageableTask task) {
        synchronized (mTasks) {
            // Removes one occurrence; a task that stopTask or stopAll already took out is simply
            // not found.
            mTasks.remove(task);
        }
    }

    /**
     * Stops every held task that is an instance of clss, so anonymous subclasses count too.
     */
    public <T extends IManageableTask> void stopTask(Class<T> clss) {
        List<IManageableTask> stopped = new ArrayList<IManageableTask>();
        synchronized (mTasks) {
            for (IManageableTask task : mTasks) {
                // stopTask(IManageableTask.class) matches every task, just like stopAll.
                if (clss.isInstance(task)) {
                    stopped.add(task);
                }
            }
            mTasks.removeAll(stopped);
        }
        // Tasks are stopped outside the lock, so the lock is never held while a request is
        // aborted, and other threads can add or remove tasks meanwhile.
        for (IManageableTask task : stopped) {
            task.stop(true);
        }
    }

    public void stopAll() {
        List<IManageableTask> stopped;
        synchronized (mTasks) {
            stopped = new ArrayList<IManageableTask>(mTasks);
            mTasks.clear();
        }
        for (IManageableTask task : stopped) {
            task.stop(true);
        }
    }
}
