/*
 * Maps a bookmark row to and from the bookmark table. The cursor constructor reads one row by the
 * column names in BookmarkContact.Columns, and toContentValues writes the fields back. Page, title
 * and order go through DatabaseUtil, so absent or null columns become 0 or null.
 */
package com.fenravio.library.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.drarerio.android.framework.util.DatabaseUtil;

public class BookmarkInfo {

    private long id;
    private long bookId;
    private int pageNo;
    private String title;
    /**
     * A new bookmark starts at -1, and toContentValues stores -1 unless setDisplayOrder is called
     * first. A row read back with a null order gets 0, not -1.
     */
    private int displayOrder = -1;

    public BookmarkInfo() {}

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
    public int getPageNo() {
        return pageNo;
    }
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Reads the cursor's current row only; callers such as getAllBookmarks move the cursor
     * themselves.
     */
    public BookmarkInfo(Cursor cursor) {
        this();
        // Unlike the DatabaseUtil reads below, _ID and BOOK_ID are read directly, so both must be
        // in the cursor's projection; a missing one is not turned into a default.
        this.id = cursor.getLong(cursor.getColumnIndex(BookmarkContact.Columns._ID));
        this.bookId = cursor.getLong(cursor.getColumnIndex(BookmarkContact.Columns.BOOK_ID));
        this.pageNo = DatabaseUtil.optInt(cursor, BookmarkContact.Columns.PAGE_NO);
        this.title = DatabaseUtil.optString(cursor, BookmarkContact.Columns.TITLE);
        this.displayOrder = DatabaseUtil.optInt(cursor, BookmarkContact.Columns.DISPLAY_ORDER);
    }

    /**
     * Leaves out _ID so an insert lets the database assign it.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(BookmarkContact.Columns.BOOK_ID, bookId);
        values.put(BookmarkContact.Columns.PAGE_NO, pageNo);
        values.put(BookmarkContact.Columns.TITLE, title);
        values.put(BookmarkContact.Columns.DISPLAY_ORDER, displayOrder);
        return values;
    }
}
