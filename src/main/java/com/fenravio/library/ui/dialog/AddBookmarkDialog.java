/*
 * Shows a one-line title field in an alert dialog headed with the current page, and on Save stores
 * a bookmark for the set book and page through the PDFDocService. The three setters must be called
 * before the dialog is created and saved, because onCreateDialog and the save handler read the
 * fields directly. Cancel closes without saving.
 */
package com.fenravio.library.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookmarkInfo;
import com.fenravio.library.data.service.PDFDocService;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks for a title and bookmarks the current page of the book. A blank title is not saved: the
 * dialog stays open and says so.
 */
public class AddBookmarkDialog extends DialogFragment {

    private long mBookId;
    private int mCurrentPageNo;
    private PDFDocService mDocService;

    public void setBookId(long bookId) {
        mBookId = bookId;
    }

    public void setCurrentPageNo(int currentPageNo) {
        mCurrentPageNo = currentPageNo;
    }

    public void setDocService(PDFDocService docService) {
        mDocService = docService;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText titleField = new EditText(getActivity());
        titleField.setHint(R.string.ui_bookmark_add_hint);
        titleField.setSingleLine(true);

        // The heading joins the add-bookmark title, the page label and the page number, so for
        // page 12 it ends with " 12".
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.ui_bookmark_add_title) + " - "
                        + getString(R.string.ui_docview_page) + " " + mCurrentPageNo)
                .setView(titleField)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, null)
                .create();

        // The save button is wired once shown, so a blank title can keep the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Replacing the positive button's click listener takes over the dialog's own
                // dismiss-on-click, so the handler below decides when to close and must call
                // dismiss itself.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = titleField.getText().toString();
                        // isBlank also rejects input made only of spaces; the error shows on the
                        // field and the dialog stays open.
                        if (StringUtils.isBlank(title)) {
                            titleField.setError(getString(R.string.ui_bookmark_title_required));
                            return;
                        }
                        BookmarkInfo bookmark = new BookmarkInfo();
                        bookmark.setBookId(mBookId);
                        bookmark.setPageNo(mCurrentPageNo);
                        // The stored title is trimmed, so "  Intro " is saved as "Intro".
                        bookmark.setTitle(title.trim());
                        mDocService.addBookmark(bookmark);
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
