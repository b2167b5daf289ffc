/*
 * Represents one text search hit: its page number, the matched text and the text around it, tied
 * to a book id and query. Instances come from a PDFTron TextSearchResult, from raw strings, or
 * from a search_results cursor row, and are saved through toContentValues. Neither factory sets
 * bookId or query, so the caller must set them before saving.
 */
package com.fenravio.library.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenravio.library.data.model.SearchResultContact.Columns;
import com.drarerio.android.framework.util.DatabaseUtil;

import pdftron.PDF.TextSearchResult;

public class SearchResultInfo 
{
	private long 		id;
	private long 		bookId;
	private String		query;
	private int 		pageNo;
	private String		ambientString;
	private String		resultString;
	
	/**
	 * Keeps -1 unless read from a cursor or set explicitly, and is persisted as is.
	 */
	private int			displayOrder		= -1;
	
	public SearchResultInfo() { }
	
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	
	public long getBookId() { return bookId; }
	public void setBookId(long bookId) { this.bookId = bookId; }
	
	public String getQuery() { return query; }
	public void setQuery(String query) { this.query = query; }
	
	public int getPageNo() { return pageNo; }
	public void setPageNo(int value) { this.pageNo = value; }
	
	public String getAmbientString() { return ambientString; }
	public void setAmbientString(String value) { this.ambientString = value; }
	
	public String getResultString() { return resultString; }
	public void setResultString(String value) { this.resultString = value; }
	
	public int getDisplayOrder() { return displayOrder; }
	public void setDisplayOrder(int value) { this.displayOrder = value; }
	
	public SearchResultInfo(Cursor cursor)
	{
		this();
		
		// Both ids are read directly by column index, so the cursor's projection must include
		// them, as PROJECTIONS does.
		this.id = cursor.getLong(cursor.getColumnIndex(Columns._ID));
		this.bookId = cursor.getLong(cursor.getColumnIndex(Columns.BOOK_ID));
		this.query = DatabaseUtil.optString(cursor, Columns.SEARCH_QUERY);
		this.pageNo = DatabaseUtil.optInt(cursor, Columns.PAGE_NO);
		this.ambientString = DatabaseUtil.optString(cursor, Columns.AMBIENT_STRING);
		this.resultString = DatabaseUtil.optString(cursor, Columns.RESULT_STRING);
		this.displayOrder = DatabaseUtil.optInt(cursor, Columns.DISPLAY_ORDER);
	}
	
	public ContentValues toContentValues() 
	{
		ContentValues values = new ContentValues();
		
		// bookId is always written, so rows stored this way never get the column's -1 default; an
		// unset bookId is stored as 0.
		values.put(Columns.BOOK_ID, this.bookId);
		values.put(Columns.SEARCH_QUERY, this.query);
		values.put(Columns.PAGE_NO, this.pageNo);
		values.put(Columns.AMBIENT_STRING, this.ambientString);
		values.put(Columns.RESULT_STRING, this.resultString);
		values.put(Columns.DISPLAY_ORDER, this.displayOrder);
		
		return values;
	}
	
	/**
	 * Copies only the ambient text, result text and page number from the PDFTron result; the other
	 * fields keep their defaults.
	 */
	public static SearchResultInfo create(TextSearchResult srs)
	{
		SearchResultInfo sri = new SearchResultInfo();
		sri.setAmbientString(srs.getAmbientStr());
		sri.setResultString(srs.getResultStr());
		sri.setPageNo(srs.getPageNum());
		return sri;
	}
	
	/**
	 * Argument order is result text, ambient text, then page number, which differs from the order
	 * of the setters below.
	 */
	public static SearchResultInfo create(String srs, String ambient, int pageno)
	{
		SearchResultInfo sri = new SearchResultInfo();
		sri.setAmbientString(ambient);
		sri.setResultString(srs);
		sri.setPageNo(pageno);
		return sri;
	}

}
