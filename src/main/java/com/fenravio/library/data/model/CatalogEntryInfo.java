/*
 * Holds one catalog_entries row in memory. It is built either from a title and page number or from
 * a cursor, and is turned back into ContentValues for writing. The title-and-page constructor
 * leaves id and catalogId at 0, so setCatalogId has to be called before saving for the row to
 * carry a real catalog id.
 */
package com.fenravio.library.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.drarerio.android.framework.util.DatabaseUtil;

public class CatalogEntryInfo {

    private long id;
    private long catalogId;
    private String title;
    private int pageNo;
    private int displayOrder;
    

    /**
     * Display order starts at -1, matching the column default.
     */
    public CatalogEntryInfo(String title, int pageNo) {
        this.displayOrder = -1;
        this.title = title;
        this.pageNo = pageNo;
    }

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getCatalogId() {
        return catalogId;
    }
    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getPageNo() {
        return pageNo;
    }
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Reads page_no and display_order straight through getColumnIndex and getInt, so both must be
     * in the cursor's projection; only the title goes through DatabaseUtil.
     */
    public CatalogEntryInfo(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(CatalogEntryContact.Columns._ID));
        this.catalogId = cursor.getLong(cursor.getColumnIndex(CatalogEntryContact.Columns.CATALOG_ID));
        this.title = DatabaseUtil.optString(cursor, CatalogEntryContact.Columns.TITLE);
        this.pageNo = cursor.getInt(cursor.getColumnIndex(CatalogEntryContact.Columns.PAGE_NO));
        this.displayOrder = cursor.getInt(cursor.getColumnIndex(CatalogEntryContact.Columns.DISPLAY_ORDER));
    }

    /**
     * Leaves out _ID so an insert gets a new key. The catalog id is put as a decimal string, which
     * the INTEGER column stores as a number. A null title makes the insert fail because the column
     * is NOT NULL.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(CatalogEntryContact.Columns.CATALOG_ID, Long.toString(catalogId));
        values.put(CatalogEntryContact.Columns.TITLE, title);
        values.put(CatalogEntryContact.Columns.PAGE_NO, pageNo);

        values.put(CatalogEntryContact.Columns.DISPLAY_ORDER, displayOrder);
        return values;
    }
    
}
