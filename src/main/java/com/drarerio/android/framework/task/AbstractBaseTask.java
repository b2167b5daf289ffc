package com.drarerio.android.framework.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that reports to a TaskCallback. Subclasses record a failure with setException
 * during doInBackground; the delegate then gets onTaskError instead of onTaskComplete.
 */
public abstract class AbstractBaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Optional. Without a delegate the task still runs, but nobody hears how it ends.
     */
    protected TaskCallback<Result> mDelegate;
    /**
     * Written during doInBackground and read in onPostExecute, which AsyncTask runs after it on
     * the UI thread.
     */
    protected Exception mException;

    public void setDelegate(TaskCallback<Result> delegate) {
        mDelegate = delegate;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mDelegate != null) {
            mDelegate.onTaskPreLoad(this);
        }
    }

    /**
     * Not called for a cancelled task, so a delegate hears nothing more after cancel.
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mDelegate != null) {
            // A recorded exception wins over any result that doInBackground returned.
            if (mException != null) {
                mDelegate.onTaskError(mException);
            } else {
                mDelegate.onTaskComplete(result);
            }
        }
    }
}
