package com.drarerio.android.framework.task;

/**
 * A task callback that is also told how far the task has got.
 */
public interface ProgressTaskCallback<Result> extends TaskCallback<Result> {
    /**
     * @param percentage the progress so far, from 0 to 100
     */
    void onProgress(int percentage);
}
