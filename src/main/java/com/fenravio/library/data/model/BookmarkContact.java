/*
 * Defines the bookmarks table: its column names, content URI, CREATE TABLE statement and full
 * projection.
 */
package com.fenravio.library.data.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.fenravio.library.data.provider.FenraVioDataProvider;

public class BookmarkContact {
    
    /**
     * Extends BaseColumns, so each bookmark row also has an auto-increment _ID key.
     */
    public interface Columns extends BaseColumns {
        
        public static final String BOOK_ID = "_book_id";
        public static final String PAGE_NO = "page_no";
        public static final String TITLE = "title";
        public static final String DISPLAY_ORDER = "display_order";

    }
    
    public static final String PATH = "bookmarks";

    public static final Uri CONTENT_URI = FenraVioDataProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String TABLE_NAME = PATH;
    
    /**
     * The book id, page number and display order are NOT NULL but default to -1 when an insert
     * omits them. The title may be null, and only _ID is generated.
     */
    public static final String QUERY_CREATE =
            // Create table
            "CREATE TABLE " + BookmarkContact.TABLE_NAME +
            // field
            " (" +
            BookmarkContact.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BookmarkContact.Columns.BOOK_ID + " INTEGER NOT NULL DEFAULT -1, " +
            BookmarkContact.Columns.PAGE_NO + " INTEGER NOT NULL DEFAULT -1, " + 
            BookmarkContact.Columns.TITLE + " TEXT, " + 
            BookmarkContact.Columns.DISPLAY_ORDER + " INTEGER NOT NULL DEFAULT -1" +
            ");";
    
    /**
     * All five columns in creation order, for queries that need the whole row.
     */
    public static final String[] PROJECTIONS = {
        BookmarkContact.Columns._ID,
        BookmarkContact.Columns.BOOK_ID,
        BookmarkContact.Columns.PAGE_NO,
        BookmarkContact.Columns.TITLE,
        BookmarkContact.Columns.DISPLAY_ORDER
    };
    

    
}
