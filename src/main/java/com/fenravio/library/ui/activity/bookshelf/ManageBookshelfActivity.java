/*
 * Shows every book on the shelf and lets the user reorder them in a sort mode or remove several at
 * once in a delete mode. ProductService holds the book records. Every change (move up, move down,
 * delete) goes to the service first, and then updateAdapter reloads the whole list into
 * BookInfoAdapter. The two action bar buttons pick a mode key before toggling the bar. The Done
 * key makes the adapter sortable. The delete key shows an inflated bar with cancel and delete
 * buttons and puts the adapter in Edit so that row taps select. Returning to normal mode resets
 * the adapter and closes the screen once no books remain.
 */
package com.fenravio.library.ui.activity.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.exception.InCorrectFlowException;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.adapter.BaseMultipleSelectionAdapter;
import com.fenravio.library.ui.adapter.BookInfoAdapter;
import com.drarerio.android.framework.util.AlertCreator;
import com.drarerio.android.framework.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Delete and sort books on the bookshelf.
 * 
 */
public class ManageBookshelfActivity extends BaseActivity {
    private static final String LOG_TAG = ManageBookshelfActivity.class.getSimpleName();
    
    // constants
    protected static final String AB_CUSTOM_VIEW_ACTION_MODE_DELETE = "abCustomView_Delete";

    // fields
    private ListView mListView;
    /**
     * Created by the first updateAdapter call in onCreate; later calls refill it in place.
     */
    private BookInfoAdapter mAdapter;
    private ProductService mProdService;

    // override methods
    @Override
    protected String getDisplayTitle() {
        return SystemUtils.isTablet(this) ? getString(R.string.ui_bshelf_manage_title_tablet) 
                : getString(R.string.ui_bshelf_manage_title);
    }

    // static method
    public static Intent createIntent(Context packageContext) {
        return new Intent(packageContext, ManageBookshelfActivity.class);
    }

    @Override
    protected ActionBarMenuItemType getActionBarMenu1Type() {
        return ActionBarMenuItemType.Text;
    }

    @Override
    protected String getActionBarMenu1Text() {
        return getString(R.string.ui_bshelf_manage_sort);
    }

    @Override
    protected ActionBarMenuItemType getActionBarMenu2Type() {
        return ActionBarMenuItemType.Text;
    }

    @Override
    protected String getActionBarMenu2Text() {
        return getString(R.string.ui_bshelf_manage_delete);
    }

    @Override
    protected View.OnClickListener getActionBarMenu1OnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Sort button: the Done key makes onABChangeToActionMode switch the adapter to
                    // Sortable. The adapter stays in View mode, so row taps do not select.
                    setCurrentABCustomViewActionModeKey(AB_CUSTOM_VIEW_ACTION_MODE_DONE);
                    toggleABActionMode();
                } catch (InCorrectFlowException e) {
                    Log.e(LOG_TAG, e.getMessage(), e); 
                }
            }
        };
    }

    @Override
    protected View.OnClickListener getActionBarMenu2OnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start edit mode 
                mAdapter.setMode(BaseMultipleSelectionAdapter.Mode.Edit);
                try {
                    // Delete button: the adapter enters Edit before the toggle. Since the key is
                    // not Done, onABChangeToActionMode leaves it unsortable.
                    setCurrentABCustomViewActionModeKey(AB_CUSTOM_VIEW_ACTION_MODE_DELETE);
                    toggleABActionMode();
                } catch (InCorrectFlowException e) {
                    Log.e(LOG_TAG, e.getMessage(), e); 
                }
            }
        };
    }

    protected View.OnClickListener getActionBarActionModeDeleteOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The positions are copied before deleting, because updateAdapter replaces the
                    // adapter's data and clearSelection then empties its checked set.
                    List<Integer> selectedPositions = new ArrayList<Integer>(mAdapter.getCurrentCheckedPosition());
                    // With nothing checked, a warning alert shows and the bar stays in delete
                    // mode.
                    if (selectedPositions.size() > 0) {
                        deleteBookAtPositions(selectedPositions);
                        // Selection is cleared before the toggle so that normal mode starts with
                        // no leftover checks. The toggle then leads to onABChangeToNormalMode,
                        // which finishes the activity if no books remain.
                        mAdapter.clearSelection(true);
                        // back to normal state
                        toggleABActionMode();
                    } else {
                        noItemSelectedWarning();
                    }
                } catch (InCorrectFlowException e) {
                    Log.e(LOG_TAG, e.getMessage(), e); 
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_bookshelf);

        // The service must exist before updateAdapter, and updateAdapter must run before the
        // listeners below, because it is what creates mAdapter.
        mProdService = new ProductService(getContentResolver());

        // adapter
        updateAdapter();
        mAdapter.setSelectionChangedListener(new BookInfoAdapter.SelectionChangedListener() {
            @Override
            public void onSelectionChanged(int position, boolean isChecked) {
                // A row's check change is copied into the adapter's selection set: checked adds
                // the position, unchecked removes it.
                if (isChecked) {
                    mAdapter.setNewSelection(position, isChecked);
                } else {
                    mAdapter.removeSelection(position);
                }
            }
        });
        mAdapter.setActionListener(new BookInfoAdapter.ActionListener() {

            @Override
            public void onActionUpClicked(int position) {
                BookInfo book = mAdapter.getItem(position);

                // The list is reloaded only when the service reports that the order change
                // succeeded; otherwise the display is left as it is.
                boolean isOK = mProdService.increaseDisplayOrder(book);
                if (isOK) {
                    updateAdapter();
                }
            }

            @Override
            public void onActionDownClicked(int position) {
                BookInfo book = mAdapter.getItem(position);

                boolean isOK = mProdService.decreaseDisplayOrder(book);
                if (isOK) {
                    updateAdapter();
                }
            }
        });

        // list view
        mListView = (ListView) findViewById(R.id.list_bookshelf);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setClickable(false);
        mListView.setFocusable(false);

        // multiple selection
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the framework's contextual action bar, so long presses
                // never open it and the custom action bar handles the modes.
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
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseMultipleSelectionAdapter.Mode mode = mAdapter.getMode();

                // only selection in Edit Mode
                if (mode == BaseMultipleSelectionAdapter.Mode.Edit) {
                    // Row taps toggle selection only in Edit mode, which only the delete button
                    // sets. In View mode, sort mode included, taps do nothing.
                    boolean isChecked = mAdapter.isPositionChecked(position);
                    if (isChecked) {
                        mAdapter.removeSelection(position);
                    } else {
                        mAdapter.setNewSelection(position, true);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateActionBarState();
    }

    @Override
    protected HashMap<String, View> getABCustomViewAcionModeMap() {
        HashMap<String, View> abcvMap = super.getABCustomViewAcionModeMap();

        // put abCustomView_Delete view
        if (!abcvMap.containsKey(AB_CUSTOM_VIEW_ACTION_MODE_DELETE)) {
            // The delete view is inflated only when the map lacks its key, so a map that keeps its
            // entries reuses one view.
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.ab_action_mode_del_layout, null);

            // 1st Menu item - label
            TextView txtTitle = (TextView) customView.findViewById(R.id.ab_title);
            if (txtTitle != null) {
                // The title comes from getActionModeDisplayTitle with the delete key, which gives
                // the delete label.
                txtTitle.setText(getActionModeDisplayTitle(AB_CUSTOM_VIEW_ACTION_MODE_DELETE));
            }

            // 2nd Menu item - cancel
            Button cancelBtn = (Button) customView.findViewById(R.id.btn_txt_action_cancel);
            if (cancelBtn != null) {
                // Cancel reuses the base Done listener, so it leaves action mode without deleting
                // anything.
                cancelBtn.setOnClickListener(getABActionModeDoneOnClickListener());
            }

            // 3rd Menu item - delete button
            ImageButton deleteBtn = (ImageButton) customView.findViewById(R.id.btn_action_delete);
            if (deleteBtn != null) {
                // The delete icon runs the listener that deletes the checked books, or warns when
                // none are checked.
                deleteBtn.setOnClickListener(getActionBarActionModeDeleteOnClickListener());
            }

            abcvMap.put(AB_CUSTOM_VIEW_ACTION_MODE_DELETE, customView);
        }

        return abcvMap;
    }

    @Override
    protected String getActionModeDisplayTitle(String key) {
        // Keys are compared by reference. The Done key gives the sort title (its tablet variant on
        // tablets), the delete key gives the delete label, and any other key gives null.
        if (AB_CUSTOM_VIEW_ACTION_MODE_DONE == key) {
            // Done
            return SystemUtils.isTablet(this) ? getString(R.string.ui_bshelf_manage_sort_title_tablet) 
                    : getString(R.string.ui_bshelf_manage_sort_title);
        } else if (AB_CUSTOM_VIEW_ACTION_MODE_DELETE == key) {
            // Delete 
            return getString(R.string.ui_bshelf_manage_delete);
        }

        return null;
    }

    @Override
    protected void onABChangeToNormalMode() {
        super.onABChangeToNormalMode();

        // start normal mode 
        mAdapter.setActionMode(BookInfoAdapter.AdapterActionMode.None);
        // The reset runs in order: action mode None first, then View mode, then the buttons are
        // checked again, and last updateActivityState may finish the activity if the list is
        // empty.
        mAdapter.setMode(BaseMultipleSelectionAdapter.Mode.View);
        updateActionBarState();
        updateActivityState();
    }

    @Override
    protected void onABChangeToActionMode() {
        super.onABChangeToActionMode();

        // start sort mode 
        if (getCurrentABCustomViewActionModeKey() == AB_CUSTOM_VIEW_ACTION_MODE_DONE) {
            // Only the Done key from the sort button enables Sortable rows. The delete key leaves
            // the adapter as the delete button set it.
            mAdapter.setActionMode(BookInfoAdapter.AdapterActionMode.Sortable);
        }
    }

    // private methods
    private void updateActionBarState() {
        Button btnActionBarMenu1 = getActionBarMenu1Button();
        Button btnActionBarMenu2 = getActionBarMenu2Button();

        if (btnActionBarMenu1 != null) {
            // Both buttons follow the same rule: visible only while there is at least one book.
            if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
                btnActionBarMenu1.setVisibility(View.VISIBLE);
            } else {
                btnActionBarMenu1.setVisibility(View.GONE);
            }
        }

        if (btnActionBarMenu2 != null) {
            if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
                btnActionBarMenu2.setVisibility(View.VISIBLE);
            } else {
                btnActionBarMenu2.setVisibility(View.GONE);
            }
        }
    }

    private void updateActivityState() {
        // Called on return to normal mode. With zero books (count < 1) the screen closes, for
        // example after every book was deleted.
        if ((mAdapter != null) && (mAdapter.getCount() < 1)) {
            finish();
        }
    }

    /**
     * The positions index the list as it was shown when the delete started. The adapter is not
     * reloaded until the loop ends, so each getItem still sees the original rows.
     */
    private void deleteBookAtPositions(List<Integer> positions) {
        // remove database record and then adapter
        for (Integer pos : positions) {
            // Read back from the store: an earlier delete in this loop may have moved its order.
            BookInfo book = mProdService.getBook(mAdapter.getItem(pos).getId());
            mProdService.deleteBook(book);
        }

        // update ui
        updateAdapter();
    }

    private void updateAdapter() {
        // All books are reloaded from the service. The first call creates the adapter, and later
        // calls replace its rows.
        List<BookInfo> allBooks = mProdService.getBooks(true, true);
        if (mAdapter == null) {
            mAdapter = new BookInfoAdapter(this, allBooks);
        } else {
            // update mAdapter - List fields
            mAdapter.setData(allBooks, true);
        }
    }
    
    /**
     * Builds a list of sample books.
     */
    private List<BookInfo> createMockBooks() {
        // Builds 25 sample books, with ids and display orders 1 through 25, each sharing the same
        // file, thumbnail and index values.
        List<BookInfo> books = new ArrayList<BookInfo>();
        
        for (int i = 1; i < 26; i++) {
            BookInfo mockBook = new BookInfo();
            mockBook.setId(i);
            mockBook.setProductId(12L);
            mockBook.setTitle("Canada - January Wood December 2013 - " + i);
            String thumbUrl = "http://books.example/Catalogs/1067bs.jpg";
            mockBook.setThumbnailUrl(thumbUrl);
            mockBook.setFileUrl("/storage/emulated/0/Android/data/com.fenravio.library/files/Canada - January Wood December 2013.pdf");
            String indexXmlUrl = "http://books.example/Catalogs/1067Index.xml";
            mockBook.setIndexXmlUrl(indexXmlUrl);
            mockBook.setNewly(false);
            mockBook.setProcessed(true);
            mockBook.setDisplayOrder(i);
            mockBook.setExtrasInfo("20 Pages", thumbUrl);
            
            books.add(mockBook);
        }
        
        return books;
    }
    
    protected void noItemSelectedWarning() {
        // Shows a message alert with no title, telling the user that nothing is selected.
        AlertCreator.createMessageAlert(null, R.string.ui_bshelf_manage_no_item_selected, this).show();
    }

}
