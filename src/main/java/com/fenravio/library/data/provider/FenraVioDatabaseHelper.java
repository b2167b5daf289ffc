/*
 * Defines the SQLite database behind the data provider: its file name, schema version and six
 * tables. SQLiteOpenHelper calls onCreate when no database file exists and onUpgrade when the
 * stored version is below VERSION. onUpgrade drops every table and reruns onCreate, so any upgrade
 * discards all stored rows. The static deleteDatabase removes the file outright.
 */
package com.fenravio.library.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FenraVioDatabaseHelper extends SQLiteOpenHelper{
    private static final String NAME = "fenravio";
    /**
     * Raising this number makes the next open run onUpgrade, which erases the data in every table.
     */
    private static final int VERSION = 8;

    public FenraVioDatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * products.hash and catalog_entries.title are NOT NULL with no default, so inserts into those
     * tables must supply them. Every other NOT NULL column here has a default.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables for each row type.
        db.execSQL("CREATE TABLE products ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "country TEXT, "
                + "timeline TEXT, "
                + "page_count INTEGER, "
                + "file_pdf TEXT, "
                + "file_jpg TEXT, "
                + "file_jpg_bookshelf TEXT, "
                + "file_xml TEXT, "
                + "file_search_xml TEXT, "
                + "file_size_pdf TEXT, "
                + "display_order INTEGER NOT NULL DEFAULT 0,"
                + "hash TEXT NOT NULL,"
                + "is_downloaded INTEGER NOT NULL DEFAULT 1);");

        // date_added defaults to the current Unix time in seconds through strftime('%s','now'), so
        // inserts may leave it out.
        db.execSQL("CREATE TABLE books ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_product_id INTEGER, "
                + "title TEXT, "
                + "thumbnail_url TEXT, "
                + "file_url TEXT, "
                + "index_xml_url TEXT, "
                + "is_new INTEGER NOT NULL DEFAULT 1, "
                + "is_processed INTEGER NOT NULL DEFAULT 0, "
                + "date_added INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
                + "display_order INTEGER NOT NULL DEFAULT -1);");

        db.execSQL("CREATE TABLE catalogs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_book_id INTEGER NOT NULL DEFAULT -1, "
                + "index_page_no INTEGER NOT NULL DEFAULT -1, "
                + "is_empty INTEGER NOT NULL DEFAULT 1 " +
                ");");

        db.execSQL("CREATE TABLE catalog_entries ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_catalog_id INTEGER NOT NULL DEFAULT -1, "
                + "title TEXT NOT NULL, "
                + "page_no INTEGER NOT NULL DEFAULT -1, "
                + "display_order INTEGER NOT NULL DEFAULT -1);");

        db.execSQL("CREATE TABLE bookmarks ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_book_id INTEGER NOT NULL DEFAULT -1, "
                + "page_no INTEGER NOT NULL DEFAULT -1, "
                + "title TEXT, "
                + "display_order INTEGER NOT NULL DEFAULT -1);");

        db.execSQL("CREATE TABLE search_results ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_book_id INTEGER NOT NULL DEFAULT -1, "
                + "query TEXT, "
                + "page_no INTEGER, "
                + "ambient_string TEXT, "
                + "result_string TEXT, "
                + "display_order INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteTable(db, "catalog_entries");
        deleteTable(db, "catalogs");
        deleteTable(db, "bookmarks");
        deleteTable(db, "books");
        deleteTable(db, "products");
        deleteTable(db, "search_results");
        onCreate(db);
    }

    /**
     * IF EXISTS lets onUpgrade proceed even when one of the tables was never created.
     */
    private void deleteTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Removes the database file by name. Callers holding a helper close it first, as the
     * provider's deleteDatabase does.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(NAME);
    }
}
