package com.fenravio.library.data.loader;

/**
 * What a loader hands back: its data, or the exception that stopped it.
 */
public class AsyncLoaderResult<T> {
    private T mData;
    /**
     * A non-null exception means the load failed and the data was never set.
     */
    private Exception mException;

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        mException = exception;
    }
}
