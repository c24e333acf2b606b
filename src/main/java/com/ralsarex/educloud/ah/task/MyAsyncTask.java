/*
 * Each task wraps its doInBackground call in one FutureTask, which execute hands to a shared
 * cached thread pool. When the future completes or is cancelled, done posts a finish step to the
 * main looper. That step calls onCancelled or onPostExecute, and only then marks the task
 * FINISHED. Status moves from PENDING to RUNNING in execute.
 */
package com.ralsarex.educloud.ah.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own copy of android.os.AsyncTask: doInBackground runs on a pool thread, the other
 * callbacks on the main looper. A task executes at most once.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Threads are numbered from 1 in creation order across all tasks.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MyAsyncTask #" + mCount.getAndIncrement());
            // daemon, so a pending request never keeps the process alive
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * A cached pool has no queue and no thread limit, so every executed task starts at once on an
     * idle or new thread.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool(sThreadFactory);

    /**
     * Bound to the main looper, whichever thread builds the task.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final FutureTask<Result> mFuture;

    private volatile Status mStatus = Status.PENDING;

    /**
     * Set in execute before the future is handed to the pool, which makes it visible to the worker
     * thread.
     */
    private Params[] mParams;

    public MyAsyncTask() {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            public Result call() throws Exception {
                return doInBackground(mParams);
            }
        }) {
            @Override
            protected void done() {
                // runs once: after the work, or at once on cancel
                Result result = null;
                try {
                    result = get();
                } catch (CancellationException e) {
                    // result stays null, finish() calls onCancelled
                } catch (InterruptedException e) {
                    // cannot happen in done()
                } catch (ExecutionException e) {
                    // An exception from doInBackground escapes done on the pool thread, so
                    // postFinish is skipped and neither onPostExecute nor onCancelled runs;
                    // AbstractAsyncRequestTask avoids this by catching everything in doRequest.
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                }
                postFinish(result);
            }
        };
    }

    public final Status getStatus() {
        return mStatus;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling an uncompleted future runs done at once on the calling thread, so onCancelled
        // is posted even while doInBackground may still be running; the call returns false once
        // the future has completed.
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Must be called on the main thread. Throws IllegalStateException if the task is running or
     * has already run.
     */
    public final MyAsyncTask<Params, Progress, Result> execute(Params... params) {
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                default:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        // Marked RUNNING before onPreExecute, so calling execute again from inside onPreExecute
        // throws.
        mStatus = Status.RUNNING;
        // Runs on the calling thread before any background work starts.
        onPreExecute();
        mParams = params;
        sExecutor.execute(mFuture);
        return this;
    }

    /**
     * Called from doInBackground; onProgressUpdate then runs on the main thread.
     */
    protected final void publishProgress(final Progress... values) {
        // The check happens only at posting time; an update that was already posted still runs
        // after a cancel.
        if (!isCancelled()) {
            mHandler.post(new Runnable() {
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void postFinish(final Result result) {
        mHandler.post(new Runnable() {
            public void run() {
                // Decided on the main thread when this runnable runs, from the future's state at
                // that moment.
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
                // Set only after the callback, so getStatus still reports RUNNING inside
                // onPostExecute and onCancelled.
                mStatus = Status.FINISHED;
            }
        });
    }
}
