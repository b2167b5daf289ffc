package com.drarerio.android.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter over a mutable list supplied by the caller. The list is used by reference, not
 * copied, so changes to it made outside the adapter show up here. Subclasses supply row creation
 * and binding.
 */
public abstract class BaseArrayAdapter<E> extends BaseAdapter {
    private final LayoutInflater mInflater;
    private List<E> mData;
    private IMoreDataRequestListener<E> mMoreDataRequestListener;

    public BaseArrayAdapter(final Context context) {
        this(context, new ArrayList<E>());
    }
    
    public BaseArrayAdapter(final Context context, final List<E> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }
    
    public BaseArrayAdapter(final Context context, final List<E> data, final IMoreDataRequestListener<E> moreDataRequestListener) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mMoreDataRequestListener = moreDataRequestListener;
    }

    /**
     * Replaces the backing data with a new empty list.
     * @param notifyChange whether to notify observers of the change
     */
    public void clearData(boolean notifyChange) {
        mData = new ArrayList<E>();
        
        if (notifyChange) {
            notifyDataSetChanged();
        }
    }
    
    public void setData(final List<E> data, boolean notifyChange) {
        // Holds the caller's list, which may be null. getCount treats null as empty, but add,
        // remove, getItem and sort would throw.
        mData = data;
        
        if (notifyChange) {
            notifyDataSetChanged();
        }
    }
    
    public List<E> getData() {
        return mData;
    }

    public void add(final E item) {
        // Unlike addAll, the single-item add and remove methods do not notify observers, so
        // callers must call notifyDataSetChanged themselves.
        mData.add(item);
    }

    public void add(final int position, final E item) {
        mData.add(position, item);
    }
    
    public void addAll(final List<E> items) {
        // On a null list this silently does nothing, and the items are dropped.
        if (mData != null) {
            mData.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void remove(final int position) {
        mData.remove(position);
    }
    
    /**
     * Sorts the backing data list without notifying observers.
     * 
     * @param comparator
     */
    public void sort(final Comparator<? super E> comparator) {
        sort(comparator, false);
    }
    
    public void sort(final Comparator<? super E> comparator, boolean isNotifyChangesNow) {
        Collections.sort(mData, comparator);
        if (isNotifyChangesNow) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mData != null) {
            count = mData.size();
        }
        return count;
    }

    @Override
    public E getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(mInflater, parent);
        }

        // Check if any more data should be requested.
        if (mMoreDataRequestListener != null && position == getCount() - 1) {
            mMoreDataRequestListener.requestMoreData(this);
        }

        bindView(position, view);
        return view;
    }

    /**
     * Create a new view for a row.
     * 
     * @param inflater The inflater to use to inflate the view.
     * @param parent The parent the view will be attached to.
     * @return The newly created view
     */
    protected abstract View newView(final LayoutInflater inflater, final ViewGroup parent);

    /**
     * Bind the view to its data.
     * 
     * @param position The position of the view.
     * @param view The view to bind.
     */
    protected abstract void bindView(final int position, final View view);
}
