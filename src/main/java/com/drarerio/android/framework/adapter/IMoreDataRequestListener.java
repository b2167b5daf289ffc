/*
 * Callback that BaseArrayAdapter.getView invokes, with itself, when binding its last row.
 */
package com.drarerio.android.framework.adapter;

public interface IMoreDataRequestListener<E> {
    void requestMoreData(BaseArrayAdapter<E> adapter);
}
