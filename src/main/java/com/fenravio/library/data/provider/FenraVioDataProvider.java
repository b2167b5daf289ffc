/*
 * Exposes six SQLite tables (products, books, catalogs, catalog_entries, bookmarks,
 * search_results) as a content provider whose URIs are the authority plus one table name. A
 * UriMatcher turns each path into a code. query, insert, delete and update switch on that code to
 * pick the table, then call notifyChange on the same URI so that cursors returned by query learn
 * of the change. All database access goes through one FenraVioDatabaseHelper, which deleteDatabase
 * replaces when the base URI is deleted. applyBatch runs a list of operations inside a single
 * transaction.
 */
package com.fenravio.library.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class FenraVioDataProvider extends ContentProvider {
    private static final String LOG_TAG = FenraVioDataProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.fenravio.library.data.provider.FenraVioDataProvider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes returned by mMatcher; each stands for one table, and every switch below relies
     * on the values being distinct.
     */
    private static final int CODE_PRODUCTS = 0;
    private static final int CODE_BOOKS = 1;
    private static final int CODE_CATALOG = 2;
    private static final int CODE_CATALOG_ENTRY = 3;
    private static final int CODE_BOOKMARK = 4;
    private static final int CODE_SEARCH_RESULTS = 5;

    /**
     * Only these six exact paths are registered. A URI with an id appended, such as the one insert
     * returns, matches none and reaches the IllegalArgumentException branches.
     */
    private static UriMatcher createUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "products", CODE_PRODUCTS);
        matcher.addURI(AUTHORITY, "books", CODE_BOOKS);
        matcher.addURI(AUTHORITY, "catalogs", CODE_CATALOG);
        matcher.addURI(AUTHORITY, "catalog_entries", CODE_CATALOG_ENTRY);
        matcher.addURI(AUTHORITY, "bookmarks", CODE_BOOKMARK);
        matcher.addURI(AUTHORITY, "search_results", CODE_SEARCH_RESULTS);

        return matcher;
    }

    private final UriMatcher mMatcher = createUriMatcher();

    /**
     * deleteDatabase replaces this helper, so each method reads it afresh on every call.
     */
    private FenraVioDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new FenraVioDatabaseHelper(getContext());
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } catch (OperationApplicationException ex){
            Log.e(LOG_TAG, "Cannot apply batch.", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderByColumns) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String groupBy = null;
        Cursor c;

        switch (mMatcher.match(uri)) {
            case CODE_PRODUCTS:
                builder.setTables("products");
                // Products always sort by display_order ascending; whatever orderByColumns the
                // caller passed is replaced, unlike the other tables.
                orderByColumns = String.format("%s.%s ASC", "products", "display_order");
                break;
            case CODE_BOOKS:
                builder.setTables("books");
                // isBlank treats null, empty and whitespace-only strings alike, so a null sort
                // order for books becomes "books.display_order ASC".
                if (StringUtils.isBlank(orderByColumns)) {
                    orderByColumns = String.format("%s.%s ASC", "books", "display_order");
                }
                break;
            case CODE_CATALOG:
                // Catalogs get no default order; orderByColumns is passed through unchanged.
                builder.setTables("catalogs");
                break;
            case CODE_CATALOG_ENTRY:
                builder.setTables("catalog_entries");
                if (StringUtils.isBlank(orderByColumns)) {
                    orderByColumns = String.format("%s.%s ASC", "catalog_entries", "page_no");
                }
                break;
            case CODE_BOOKMARK:
                builder.setTables("bookmarks");
                if (StringUtils.isBlank(orderByColumns)) {
                    orderByColumns = String.format("%s.%s ASC", "bookmarks", "page_no");
                }
                break;
            case CODE_SEARCH_RESULTS:
                builder.setTables("search_results");
                if (StringUtils.isBlank(orderByColumns)) {
                    orderByColumns = String.format("%s.%s ASC", "search_results", "display_order");
                }
                break;
            default:
                throw new IllegalArgumentException();
        }

        c = builder.query(db, projection, selection, selectionArgs, groupBy, null, orderByColumns);
        // Ties the cursor to this URI, so the notifyChange calls that insert, update and delete
        // make on the same URI reach its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The false that moveToFirst returns for an empty result is ignored; the empty cursor is
        // still returned.
        c.moveToFirst();
        return c;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        long rowId;

        switch (mMatcher.match(uri)) {
            case CODE_PRODUCTS:
                rowId = db.insert("products", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, rowId);
            case CODE_BOOKS:
                rowId = db.insert("books", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, rowId);
            case CODE_CATALOG:
                rowId = db.insert("catalogs", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, rowId);
            case CODE_CATALOG_ENTRY:
                rowId = db.insert("catalog_entries", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, rowId);
            case CODE_BOOKMARK:
                rowId = db.insert("bookmarks", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, rowId);
            case CODE_SEARCH_RESULTS:
                rowId = db.insert("search_results", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, rowId);
        }

        throw new IllegalArgumentException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;

        // The base URI is checked before matching because mMatcher registers no empty path that
        // would match it.
        if (uri.equals(BASE_CONTENT_URI)) {
            // Deleting the base URI drops and recreates the whole database.
            deleteDatabase();
            getContext().getContentResolver().notifyChange(uri, null);
            return 1;
        }

        switch (mMatcher.match(uri)) {
            case CODE_PRODUCTS:
                // Observers are notified after the delete runs, and even when no row matches.
                count = db.delete("products", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_BOOKS:
                count = db.delete("books", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_CATALOG:
                count = db.delete("catalogs", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_CATALOG_ENTRY:
                count = db.delete("catalog_entries", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_BOOKMARK:
                count = db.delete("bookmarks", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_SEARCH_RESULTS:
                count = db.delete("search_results", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException();
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        String table;
        int result = 0;

        switch (mMatcher.match(uri)) {
            case CODE_PRODUCTS:
                table = "products";
                break;
            case CODE_BOOKS:
                table = "books";
                break;
            case CODE_CATALOG:
                table = "catalogs";
                break;
            case CODE_CATALOG_ENTRY:
                table = "catalog_entries";
                break;
            case CODE_BOOKMARK:
                table = "bookmarks";
                break;
            default:
                throw new IllegalArgumentException();
        }

        result = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Closes the current helper before the file is deleted so no open connection keeps it. The
     * fresh helper recreates the tables through its onCreate the next time a database is opened.
     */
    private void deleteDatabase() {

        mHelper.close();
        FenraVioDatabaseHelper.deleteDatabase(getContext());
        mHelper = new FenraVioDatabaseHelper(getContext());
    }



}
