/*
 * Defines the search_results table contract: its column names, table name, content URI under the
 * provider's base URI, CREATE statement and default projection. SearchResultInfo reads and writes
 * rows using these same column constants.
 */
package com.fenravio.library.data.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.fenravio.library.data.provider.FenraVioDataProvider;

public final class SearchResultContact 
{    
    /**
     * Extending BaseColumns supplies _ID ("_id"), which is used as the autoincrement primary key.
     */
    public interface Columns extends BaseColumns
    { 
    	
    	public static final String  BOOK_ID             	= "_book_id";
    	public static final String  SEARCH_QUERY			= "query";

    	public static final String  PAGE_NO        			= "page_no";
    	public static final String  AMBIENT_STRING			= "ambient_string";
    	public static final String  RESULT_STRING			= "result_string";
    	public static final String  DISPLAY_ORDER       	= "display_order";
    }
    
    public static final String TABLE_NAME = "search_results";
    public static final String PATH = TABLE_NAME;
    
    /**
     * Resolves to the provider's base URI with "search_results" appended as the last path segment.
     */
    public static final Uri CONTENT_URI = FenraVioDataProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    
    public static final String QUERY_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + 
    		Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		Columns.BOOK_ID + " INTEGER NOT NULL DEFAULT -1, " + 
    		Columns.SEARCH_QUERY + " TEXT, " + 
    		Columns.PAGE_NO + " INTEGER, " +
    		Columns.AMBIENT_STRING + " TEXT, " +
    		Columns.RESULT_STRING + " TEXT, " +
    		Columns.DISPLAY_ORDER + " INTEGER" + ");";
    
    /**
     * Lists the same seven columns in the same order as the CREATE statement.
     */
    public static final String[] PROJECTIONS = new String[] 
    		{ 	Columns._ID,
    			Columns.BOOK_ID,
    			Columns.SEARCH_QUERY, 
    			Columns.PAGE_NO, 
    			Columns.AMBIENT_STRING, 
    			Columns.RESULT_STRING, 
    			Columns.DISPLAY_ORDER 
      		};
}
