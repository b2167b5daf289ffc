/*
 * Adds a View or Edit mode and a set of checked positions to BaseArrayAdapter. Subclasses read
 * getMode and isPositionChecked while binding rows. Every change to the mode or the selection
 * calls notifyDataSetChanged so the rows redraw. The set holds positions, not items, so after a
 * reorder it refers to whatever now sits at those positions.
 */
package com.fenravio.library.ui.adapter;

import android.content.Context;

import com.drarerio.android.framework.adapter.BaseArrayAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An array adapter with a View and an Edit mode, keeping the positions checked while editing.
 */
public abstract class BaseMultipleSelectionAdapter<E> extends BaseArrayAdapter<E> {

    public enum Mode {
        View,
        Edit
    }

    private Mode mMode = Mode.View;
    /**
     * A position added twice keeps one entry, and removing a position that is not there does
     * nothing.
     */
    private final Set<Integer> mSelection = new HashSet<Integer>();

    public BaseMultipleSelectionAdapter(Context context, List<E> data) {
        super(context, data);
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Leaving Edit mode drops the checked positions, so the next edit starts with none.
     */
    public void setMode(Mode mode) {
        mMode = mode;
        if (mode == Mode.View) {
            mSelection.clear();
        }
        notifyDataSetChanged();
    }

    public void setNewSelection(int position, boolean value) {
        if (value) {
            mSelection.add(position);
        } else {
            mSelection.remove(position);
        }
        notifyDataSetChanged();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        return mSelection.contains(position);
    }

    public Collection<Integer> getCurrentCheckedPosition() {
        // This returns the live set, not a copy: a caller that keeps it sees later changes, and
        // one that edits it changes the selection.
        return mSelection;
    }

    /**
     * With false no redraw happens, so rows keep showing their old checks until the next notify.
     */
    public void clearSelection(boolean notify) {
        mSelection.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }
}
