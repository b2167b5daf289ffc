/*
 * Defines the catalogs table: one row per catalog holding a book id, an index page number and an
 * emptiness flag, with its content URI and full projection.
 */
package com.fenravio.library.data.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.fenravio.library.data.provider.FenraVioDataProvider;

public class CatalogContact {
    
    public interface Columns extends BaseColumns {

        public static final String BOOK_ID = "_book_id";
        public static final String INDEX_PAGE_NO = "index_page_no";
        public static final String IS_EMPTY = "is_empty";

    }
    
    public static final String PATH = "catalogs";

    public static final Uri CONTENT_URI = FenraVioDataProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String TABLE_NAME = PATH;
    
    /**
     * The book id and index page number default to -1, and is_empty defaults to 1.
     * CatalogInfo.toContentValues sets is_empty from whether its entry list is empty.
     */
    public static final String QUERY_CREATE =
            // Create table
            "CREATE TABLE " + CatalogContact.TABLE_NAME +
            // field
            " (" +
            CatalogContact.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CatalogContact.Columns.BOOK_ID + " INTEGER NOT NULL DEFAULT -1, " +
            CatalogContact.Columns.INDEX_PAGE_NO + " INTEGER NOT NULL DEFAULT -1, " + 
            CatalogContact.Columns.IS_EMPTY + " INTEGER NOT NULL DEFAULT 1 " +
            ");";
    
    /**
     * Includes is_empty, which CatalogInfo(Cursor) does not read back.
     */
    public static final String[] PROJECTIONS = {
        CatalogContact.Columns._ID,
        CatalogContact.Columns.BOOK_ID,
        CatalogContact.Columns.INDEX_PAGE_NO,
        CatalogContact.Columns.IS_EMPTY
    };
    

}
