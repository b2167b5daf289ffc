/*
 * Holds one catalogs row together with its list of entries. The entries exist only in memory: the
 * cursor constructor reads the id, book id and index page and leaves the list empty, and
 * toContentValues writes only whether the list has any entries.
 */
package com.fenravio.library.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CatalogInfo {
    
    private long id;
    private long bookId;
    /**
     * Starts at -1, the same value the index_page_no column defaults to.
     */
    private int indexPageNo = -1;
    /**
     * Created empty by the no-argument constructor, which the cursor constructor also calls.
     */
    private List<CatalogEntryInfo> entries;

    public CatalogInfo() {
        entries = new ArrayList<CatalogEntryInfo>();
    }

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getBookId() {
        return bookId;
    }
    public void setBookId(long bookId) {
        this.bookId = bookId;
    }
    public int getIndexPageNo() {
        return indexPageNo;
    }
    public void setIndexPageNo(int indexPageNo) {
        this.indexPageNo = indexPageNo;
    }
    public List<CatalogEntryInfo> getEntries() {
        return entries;
    }
    public void setEntries(List<CatalogEntryInfo> entries) {
        this.entries = entries;
    }

    /**
     * All three columns are read with getColumnIndex, so each must be in the cursor's projection.
     */
    public CatalogInfo(Cursor cursor) {
        this();
        this.id = cursor.getLong(cursor.getColumnIndex(CatalogContact.Columns._ID));
        this.bookId = cursor.getLong(cursor.getColumnIndex(CatalogContact.Columns.BOOK_ID));
        this.indexPageNo = cursor.getInt(cursor.getColumnIndex(CatalogContact.Columns.INDEX_PAGE_NO));
    }


    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(CatalogContact.Columns.BOOK_ID, Long.toString(bookId));
        values.put(CatalogContact.Columns.INDEX_PAGE_NO, indexPageNo);
        // is_empty becomes true for zero entries and false otherwise; for example, three entries
        // give false, which is stored as 0.
        values.put(CatalogContact.Columns.IS_EMPTY, !(entries.size() > 0));
        return values;
    }
}
