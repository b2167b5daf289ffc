/*
 * Defines the catalog_entries table: each row is a titled entry with a page number and display
 * order, and carries a _catalog_id value. The class also gives the table's content URI, CREATE
 * TABLE statement and full projection.
 */
package com.fenravio.library.data.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.fenravio.library.data.provider.FenraVioDataProvider;

public class CatalogEntryContact {
    
    public interface Columns extends BaseColumns {

        public static final String CATALOG_ID = "_catalog_id";
        public static final String TITLE = "title";
        public static final String PAGE_NO = "page_no";
        public static final String DISPLAY_ORDER = "display_order";

    }
    
    public static final String PATH = "catalog_entries";

    public static final Uri CONTENT_URI = FenraVioDataProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String TABLE_NAME = PATH;
    
    /**
     * The title is NOT NULL with no default, so an insert without a title fails. The catalog id,
     * page number and display order default to -1.
     */
    public static final String QUERY_CREATE =
            // Create table
            "CREATE TABLE " + CatalogEntryContact.TABLE_NAME +
            // field
            " (" +
            CatalogEntryContact.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CatalogEntryContact.Columns.CATALOG_ID + " INTEGER NOT NULL DEFAULT -1, " +
            CatalogEntryContact.Columns.TITLE + " TEXT NOT NULL, " + 
            CatalogEntryContact.Columns.PAGE_NO + " INTEGER NOT NULL DEFAULT -1, " + 
            CatalogEntryContact.Columns.DISPLAY_ORDER + " INTEGER NOT NULL DEFAULT -1" +
            ");";
    
    /**
     * All five columns in creation order; CatalogEntryInfo(Cursor) reads each of them.
     */
    public static final String[] PROJECTIONS = {
        CatalogEntryContact.Columns._ID,
        CatalogEntryContact.Columns.CATALOG_ID,
        CatalogEntryContact.Columns.TITLE,
        CatalogEntryContact.Columns.PAGE_NO,
        CatalogEntryContact.Columns.DISPLAY_ORDER
    };
    

}
