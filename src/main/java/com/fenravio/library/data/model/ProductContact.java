/*
 * Defines the products table: its column names, content URI, CREATE TABLE statement and full
 * projection. Each row holds a product's name, country, timeline and page count, and the URLs of
 * its PDF, images, index XML and search XML. It also holds a display order, a hash and a
 * downloaded flag. The class is final and exposes only constants.
 */
package com.fenravio.library.data.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.fenravio.library.data.provider.FenraVioDataProvider;

public final class ProductContact {

    public interface Columns extends BaseColumns {

        public static final String NAME = "name";
        public static final String COUNTRY = "country";
        public static final String TIMELINE = "timeline";
        public static final String PAGE_COUNT = "page_count";
        public static final String FILE_PDF = "file_pdf";
        public static final String FILE_JPG = "file_jpg";
        public static final String FILE_JPG_BOOKSHELF = "file_jpg_bookshelf";
        public static final String FILE_XML = "file_xml";
        public static final String FILE_SEARCH_XML = "file_search_xml";
        /**
         * The file size is stored as text, such as "6MB" in the mock loader, not as a byte count.
         */
        public static final String FILE_SIZE_PDF = "file_size_pdf";
        public static final String DISPLAY_ORDER = "display_order";
        /**
         * The hash column is NOT NULL with no default, so every insert must supply it.
         */
        public static final String HASH = "hash";
        public static final String IS_DOWNLOADED = "is_downloaded";

    }

    public static final String PATH = "products";

    /**
     * Resolves to the provider's base URI with the path segment "products" appended.
     */
    public static final Uri CONTENT_URI = FenraVioDataProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String TABLE_NAME = PATH;

    /**
     * Here display_order defaults to 0, unlike the -1 default in the books, bookmarks and
     * catalog_entries tables, and is_downloaded defaults to 1. The descriptive and URL columns are
     * plain TEXT or INTEGER and may be null.
     */
    public static final String QUERY_CREATE =
            // Create table
            "CREATE TABLE " + ProductContact.TABLE_NAME +
                    // field
                    " (" +
                    ProductContact.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ProductContact.Columns.NAME + " TEXT, " +
                    ProductContact.Columns.COUNTRY + " TEXT, " +
                    ProductContact.Columns.TIMELINE + " TEXT, " +
                    ProductContact.Columns.PAGE_COUNT + " INTEGER, " +
                    ProductContact.Columns.FILE_PDF + " TEXT, " +
                    ProductContact.Columns.FILE_JPG + " TEXT, " +
                    ProductContact.Columns.FILE_JPG_BOOKSHELF + " TEXT, " +
                    ProductContact.Columns.FILE_XML + " TEXT, " +
                    ProductContact.Columns.FILE_SEARCH_XML + " TEXT, " +
                    ProductContact.Columns.FILE_SIZE_PDF + " TEXT, " +
                    ProductContact.Columns.DISPLAY_ORDER + " INTEGER NOT NULL DEFAULT 0," +
                    ProductContact.Columns.HASH + " TEXT NOT NULL," +
                    ProductContact.Columns.IS_DOWNLOADED + " INTEGER NOT NULL DEFAULT 1" +
                    ");";

    /**
     * Selects all fourteen columns in the order they are created.
     */
    public static final String[] PROJECTIONS = {
            ProductContact.Columns._ID,
            ProductContact.Columns.NAME,
            ProductContact.Columns.COUNTRY,
            ProductContact.Columns.TIMELINE,
            ProductContact.Columns.PAGE_COUNT,
            ProductContact.Columns.FILE_PDF,
            ProductContact.Columns.FILE_JPG,
            ProductContact.Columns.FILE_JPG_BOOKSHELF,
            ProductContact.Columns.FILE_XML,
            ProductContact.Columns.FILE_SEARCH_XML,
            ProductContact.Columns.FILE_SIZE_PDF,
            ProductContact.Columns.DISPLAY_ORDER,
            ProductContact.Columns.HASH,
            ProductContact.Columns.IS_DOWNLOADED
    };

}
