/*
 * Defines the books table: its column names, its content URI under the data provider's base URI,
 * its CREATE TABLE statement and its full projection. BookInfo reads and writes rows using these
 * names.
 */
package com.fenravio.library.data.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.fenravio.library.data.provider.FenraVioDataProvider;

public class BookContact {

    /**
     * Extends BaseColumns so every row has an _ID key, the column that cursor-backed Android
     * adapters look for.
     */
    public interface Columns extends BaseColumns {

        public static final String PRODUCT_ID = "_product_id";
        public static final String TITLE = "title";
        public static final String THUMBNAIL_URL = "thumbnail_url";
        public static final String FILE_URL = "file_url";
        public static final String INDEX_XML_URL = "index_xml_url";
        public static final String IS_NEW = "is_new";
        public static final String IS_PROCESSED = "is_processed";
        public static final String DATE_ADDED = "date_added";
        
        public static final String DISPLAY_ORDER = "display_order";
    }

    public static final String PATH = "books";

    /**
     * Built once when the class loads, from the provider's base URI with "books" appended.
     */
    public static final Uri CONTENT_URI = FenraVioDataProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * The table name reuses the URI path segment, so both are "books".
     */
    public static final String TABLE_NAME = PATH;

    /**
     * Rows default to is_new 1, is_processed 0 and display_order -1, and date_added defaults to
     * the insert time in Unix seconds via SQLite strftime('%s','now'). The product id and URL
     * columns may be null.
     */
    public static final String QUERY_CREATE = 
    // Create table
    "CREATE TABLE "
            + BookContact.TABLE_NAME 
            // field
            + " (" +
            BookContact.Columns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BookContact.Columns.PRODUCT_ID+" INTEGER, " +
            BookContact.Columns.TITLE+" TEXT, " +
            BookContact.Columns.THUMBNAIL_URL+" TEXT, " +
            BookContact.Columns.FILE_URL+" TEXT, " +
            BookContact.Columns.INDEX_XML_URL+" TEXT, " +
            BookContact.Columns.IS_NEW+" INTEGER NOT NULL DEFAULT 1, " +
            BookContact.Columns.IS_PROCESSED+" INTEGER NOT NULL DEFAULT 0, " +
            BookContact.Columns.DATE_ADDED+" INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
            BookContact.Columns.DISPLAY_ORDER+" INTEGER NOT NULL DEFAULT -1" +
            ");";

    /**
     * Lists every column in creation order, including date_added, which BookInfo(Cursor) does not
     * read.
     */
    public static final String[] PROJECTIONS = {
        BookContact.Columns._ID,
        BookContact.Columns.PRODUCT_ID,
        BookContact.Columns.TITLE,
        BookContact.Columns.THUMBNAIL_URL,
        BookContact.Columns.FILE_URL,
        BookContact.Columns.INDEX_XML_URL,
        BookContact.Columns.IS_NEW,
        BookContact.Columns.IS_PROCESSED,
        BookContact.Columns.DATE_ADDED,
        BookContact.Columns.DISPLAY_ORDER
    };

}
