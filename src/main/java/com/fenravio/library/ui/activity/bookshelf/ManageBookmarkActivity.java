/*
 * Lists the bookmarks of one book, whose id arrives as an intent extra, and either returns a
 * tapped bookmark's page number to the caller or deletes bookmarks in an edit mode. PDFDocService
 * loads and deletes the bookmark rows, and BookmarkAdapter renders them, switching between view
 * and edit rows as the action bar changes mode. The Edit button toggles the action bar into action
 * mode. The adapter's delete callback removes one bookmark and reloads the list, and removing the
 * last one toggles the bar back. The Edit button is shown only while the list has rows, checked
 * again on resume and on return to normal mode.
 */
package com.fenravio.library.ui.activity.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookmarkInfo;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.exception.InCorrectFlowException;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.activity.BaseModalActivity;
import com.fenravio.library.ui.adapter.BaseMultipleSelectionAdapter;
import com.fenravio.library.ui.adapter.BookmarkAdapter;

import java.util.List;

/**
 * Manage all bookmarks for a specific book.
 * 
 */
public class ManageBookmarkActivity extends BaseModalActivity {
    private static final String LOG_TAG = ManageBookmarkActivity.class.getSimpleName();
    
    // constants
    private static final String EXTRA_BOOK_ID = "bookId";

    // fields
    private ListView mListView;
    /**
     * Created in onCreate. Its mode (View or Edit) follows the action bar through the two onAB
     * callbacks.
     */
    private BookmarkAdapter mAdapter;
    private PDFDocService mDocService;

    // static method
    public static Intent createIntent(Context packageContext, long bookId) {
        // The book id travels as a long extra. A missing extra reads back as -1 in both onCreate
        // and updateAdapter.
        Intent i = new Intent(packageContext, ManageBookmarkActivity.class);
        i.putExtra(EXTRA_BOOK_ID, bookId);
        return i;
    }

    // override methods
    @Override
    protected String getDisplayTitle() {
        return getString(R.string.ui_bookmark_manage_title);
    }

    @Override
    protected BaseActivity.ActionBarMenuItemType getActionBarMenu1Type() {
        return BaseActivity.ActionBarMenuItemType.Text;
    }

    @Override
    protected String getActionBarMenu1Text() {
        return getString(R.string.action_edit);
    }

    @Override
    protected View.OnClickListener getActionBarMenu1OnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The Done key is chosen before toggling, so the action mode entered is the
                    // plain Done one, and onABChangeToActionMode then puts the adapter in Edit.
                    setCurrentABCustomViewActionModeKey(AB_CUSTOM_VIEW_ACTION_MODE_DONE);
                    toggleABActionMode();
                } catch (InCorrectFlowException e) {
                    Log.e(LOG_TAG, e.getMessage(), e); 
                }
            }
        };
    }

    @Override
    protected View.OnClickListener getActionBarOnCloseClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing returns RESULT_CANCELED with no data, so the caller gets no page number.
                setResult(RESULT_CANCELED);
                finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_manage_bookmark);
        
        // bookmark service
        mDocService = new PDFDocService(getContentResolver());
        mDocService.setContext(this);
        
        // get data
        long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
        // With no extra, bookId is -1 and the query runs for that id.
        List<BookmarkInfo> bookmarks = mDocService.getAllBookmarks(bookId);

        // adapter
        mAdapter = new BookmarkAdapter(this, bookmarks, bookId);
        // Delete taps on the adapter's edit-mode rows arrive here with the row position.
        mAdapter.setEditModeListener(new BookmarkAdapter.EditModeListener() {
            @Override
            public void onDeleteClicked(int position) {
                deleteBookmarkAtPosition(position);
            }
        });
        
        // list view
        mListView = (ListView) findViewById(R.id.list_bookmarks);
        mListView.setAdapter(mAdapter);
        // The view with android.R.id.empty replaces the list whenever the adapter has no rows.
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a bookmark hands its page number back to the caller and closes this
                // screen.
                BookmarkInfo selectedBookmark = (BookmarkInfo) parent.getItemAtPosition(position);

                Intent intent = createBackToParentIntent(selectedBookmark);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // list view - multiple selection
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false from onCreateActionMode cancels the framework's contextual
                // action bar, so the modal choice mode never shows it; editing runs through the
                // custom action bar instead.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Edit button visibility is checked again, since the bookmark count may differ from when
        // it was last set.
        updateActionBarState();
    }

    @Override
    protected String getActionModeDisplayTitle(String key) {
        return getDisplayTitle();
    }

    @Override
    protected void onABChangeToNormalMode() {
        super.onABChangeToNormalMode();

        // start normal mode
        mAdapter.setMode(BaseMultipleSelectionAdapter.Mode.View);

        // Deletions made in edit mode may have emptied the list, so the Edit button's visibility
        // is checked again here.
        updateActionBarState();
    }

    @Override
    protected void onABChangeToActionMode() {
        super.onABChangeToActionMode();

        // start edit mode
        mAdapter.setMode(BaseMultipleSelectionAdapter.Mode.Edit);
    }

    // private methods
    private void deleteBookmarkAtPosition(int position) {
        // The position indexes the adapter's current rows; updateAdapter reloads them only after
        // the delete, so the index still matches what was tapped.
        BookmarkInfo selectedBookmark = mAdapter.getItem(position);

        mDocService.deleteBookmark(selectedBookmark);
        updateAdapter();

        // Example: deleting the only bookmark leaves a count of 0, so the bar is toggled back and
        // onABChangeToNormalMode hides the Edit button.
        if (mAdapter.isEmpty()) {
            // exit edit mode
            try {
                setCurrentABCustomViewActionModeKey(AB_CUSTOM_VIEW_ACTION_MODE_DONE);
                toggleABActionMode();
            } catch (InCorrectFlowException e) {
                Log.e(LOG_TAG, e.getMessage(), e); 
            }
        }
    }

    private void updateAdapter() {
        long bookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1);
        List<BookmarkInfo> bookmarks = mDocService.getAllBookmarks(bookId);
        // onCreate already sets mAdapter, so after that this branch is skipped and setData
        // replaces the rows in place.
        if (mAdapter == null) {
            mAdapter = new BookmarkAdapter(this, bookmarks, bookId);
        } else {
            mAdapter.setData(bookmarks, true);
        }
    }

    private void updateActionBarState() {
        Button btnActionBarMenu1 = getActionBarMenu1Button();
        if (btnActionBarMenu1 != null) {
            // The button is GONE when the adapter is null or has no rows, because there is nothing
            // to edit.
            if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
                btnActionBarMenu1.setVisibility(View.VISIBLE);
            } else {
                btnActionBarMenu1.setVisibility(View.GONE);
            }
        }
    }

    private Intent createBackToParentIntent(BookmarkInfo selectedBookmark) {
        // Only the extras matter here: setResult hands this intent back to the caller instead of
        // starting DocumentViewerActivity.
        Intent intent = new Intent(this, DocumentViewerActivity.class);

        Bundle bundle = new Bundle();
        // The page number travels under key_page_no, and the receiver must read it with the same
        // key.
        bundle.putInt("key_page_no", selectedBookmark.getPageNo());
        intent.putExtras(bundle);

        return intent;
    }
}
