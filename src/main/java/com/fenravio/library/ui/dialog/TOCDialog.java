/*
 * Shows the catalog's entries as a two-line list in an alert dialog, with the title above and the
 * page label and number below, and passes the chosen entry to the listener. setCatalog must be
 * called before the dialog is created, because onCreateDialog reads the entries at once. The list
 * click is mapped back to its entry through the same adapter.
 */
package com.fenravio.library.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.CatalogEntryInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.drarerio.android.framework.adapter.BaseArrayAdapter;

/**
 * The table of contents of a book's catalog: each entry with its page. Choosing one reports it to
 * the listener and closes the dialog.
 */
public class TOCDialog extends DialogFragment {

    private CatalogInfo mCatalog;
    private TOCDialogListner mListener;

    public void setCatalog(CatalogInfo catalog) {
        mCatalog = catalog;
    }

    public void setListener(TOCDialogListner listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BaseArrayAdapter<CatalogEntryInfo> adapter =
                new BaseArrayAdapter<CatalogEntryInfo>(getActivity(), mCatalog.getEntries()) {
            @Override
            public long getItemId(int position) {
                // Ids are just positions; only getItem is used to find the chosen entry.
                return position;
            }

            @Override
            protected View newView(LayoutInflater inflater, ViewGroup parent) {
                return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            @Override
            protected void bindView(int position, View view) {
                // Rows use the platform's two-line item layout, and the views are looked up on
                // each bind because no holder is kept.
                CatalogEntryInfo entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        getString(R.string.ui_docview_page) + " " + entry.getPageNo());
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ui_toc_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position; the builder's list closes the dialog
                        // after this call, so with no listener set a tap only closes it.
                        if (mListener != null) {
                            mListener.onEntrySelected(adapter.getItem(which));
                        }
                    }
                })
                .create();
    }

    public interface TOCDialogListner {
        public void onEntrySelected(CatalogEntryInfo entry);
    }
}
