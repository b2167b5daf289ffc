package com.drarerio.android.framework.task;

/**
 * Receives the life cycle of an AbstractBaseTask on the UI thread.
 */
public interface TaskCallback<Result> {
    /**
     * Called before the task's background work starts.
     */
    void onTaskPreLoad(AbstractBaseTask<?, ?, ?> task);

    void onTaskComplete(Result result);

    /**
     * Gets the exception passed to setException. The result is not delivered in that case.
     */
    void onTaskError(Exception e);
}
