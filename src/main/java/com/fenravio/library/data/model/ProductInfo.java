/*
 * Holds one product's descriptive fields, file references and local state (display order, hash,
 * downloaded flag), and converts it between a JSON object, a database cursor row and
 * ContentValues. The JSON form carries only the ten descriptive fields, while the database form
 * also carries display order, hash and downloaded flag. The row id is read from the cursor but
 * never written back. The display helpers build the title, description and PDF file name from
 * those same fields.
 */
package com.fenravio.library.data.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.fenravio.library.Constants;
import com.drarerio.android.framework.util.DatabaseUtil;
import com.drarerio.android.framework.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String.format without a Locale uses the device default locale, which affects how the %d page
 * count is rendered.
 */
@SuppressLint("DefaultLocale")
public class ProductInfo
{
	private long		id;
	private String		name;
	private String		country;
	private String		timeline;
	private int			pageCount;
	private String		filePDF;
	private String		fileJPG;
	private String		fileJPGBookshelf;
	private String		fileXML;
	private String		fileSearchXML;
	private String		fileSizePDF;

	/**
	 * Stays -1 unless set by the cursor constructor or the setter; the JSON constructor leaves it
	 * at -1, and toContentValues then writes -1.
	 */
	private int			displayOrder	= -1;
	private	String		hash;
	private	boolean		downloaded;

	public ProductInfo() { }
	
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }

	public String getTimeline() { return timeline; }
	public void setTimeline(String timeline) { this.timeline = timeline; }

	public int getPageCount() { return pageCount; }
	public void setPageCount(int value) { this.pageCount = value; }

	public String getFilePDF() { return filePDF; }
	public void setFilePDF(String value) { this.filePDF = value; }

	public String getFileJPG() { return fileJPG; }
	public void setFileJPG(String value) { this.fileJPG = value; }

	public String getFileJPGBookshelf() { return fileJPGBookshelf; }
	public void setFileJPGBookshelf(String value) { this.fileJPGBookshelf = value; }

	public String getFileXML() { return fileXML; }
	public void setFileXML(String value) { this.fileXML = value; }

	public String getFileSearchXML() { return fileSearchXML; }
	public void setFileSearchXML(String value) { this.fileSearchXML = value; }

	public String getFileSizePDF() { return fileSizePDF; }
	public void setFileSizePDF(String fileSizePDF) { this.fileSizePDF = fileSizePDF; }

	public int getDisplayOrder() { return displayOrder; }
	public void setDisplayOrder(int value) { this.displayOrder = value; }

	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }

	public boolean isDownloaded() { return downloaded; }
	public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

	public String getDisplayTitle()
	{
		// A null field prints as "null"; for example, country "FR", name "Atlas" and timeline "v2"
		// give "FR - Atlas v2".
		return String.format("%s - %s %s", country, name, timeline);
	}

	public String getDisplayDescription()
	{
		// With pageCount 120 and fileSizePDF "4 MB" this yields "120 Pages - 4 MB".
		return String.format("%d Pages - %s", pageCount, fileSizePDF);
	}

	public String getFilePDFName()
	{
		String displayTitle = getDisplayTitle();
		// Every occurrence of the token is removed before trimming, so "FR - Atlas v2" without the
		// token becomes "FR - Atlas v2.pdf".
		return String.format("%s.pdf", displayTitle.replace(Constants.TOKEN_INTRANET_TEST, "").trim());
	}

	/**
	 * Keys are capitalised, unlike the snake_case column names. PageCount falls back to 0 when
	 * absent or not numeric, and id, displayOrder, hash and downloaded keep their defaults (0, -1,
	 * null, false).
	 */
	public ProductInfo(JSONObject jsonObject) throws JSONException
	{
		this();
		this.name = JSONUtils.optString(jsonObject, "Name");
		this.country = JSONUtils.optString(jsonObject, "Country");
		this.timeline = JSONUtils.optString(jsonObject, "Timeline");
		this.pageCount = jsonObject.optInt("PageCount", 0);
		this.filePDF = JSONUtils.optString(jsonObject, "FilePDF");
		this.fileJPG = JSONUtils.optString(jsonObject, "FileJPG");
		this.fileJPGBookshelf = JSONUtils.optString(jsonObject, "FileJPGBookshelf");
		this.fileXML = JSONUtils.optString(jsonObject, "FileXML");
		this.fileSearchXML = JSONUtils.optString(jsonObject, "FileSearchXML");
		this.fileSizePDF = JSONUtils.optString(jsonObject, "FileSizePDF");
	}

	/**
	 * Uses the same keys the JSON constructor reads, so those ten fields survive a round trip;
	 * JSONObject.put with a null value drops the key instead of storing it.
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject rootObj = new JSONObject();
		rootObj.put("Name", name);
		rootObj.put("Country", country);
		rootObj.put("Timeline", timeline);
		rootObj.put("PageCount", pageCount);
		rootObj.put("FilePDF", filePDF);
		rootObj.put("FileJPG", fileJPG);
		rootObj.put("FileJPGBookshelf", fileJPGBookshelf);
		rootObj.put("FileXML", fileXML);
		rootObj.put("FileSearchXML", fileSearchXML);
		rootObj.put("FileSizePDF", fileSizePDF);
		return rootObj;
	}
	
	/**
	 * The cursor must already be on a row; column names here must stay in step with the keys
	 * written by toContentValues.
	 */
	public ProductInfo(Cursor cursor)
	{
		this();
		
		// The id is read directly rather than through DatabaseUtil, so this column has to be
		// present in the projection.
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.name = DatabaseUtil.optString(cursor, "name");
		this.country = DatabaseUtil.optString(cursor, "country");
		this.timeline = DatabaseUtil.optString(cursor, "timeline");
		this.pageCount = DatabaseUtil.optInt(cursor, "page_count");
		this.filePDF = DatabaseUtil.optString(cursor, "file_pdf");
		this.fileJPG = DatabaseUtil.optString(cursor, "file_jpg");
		this.fileJPGBookshelf = DatabaseUtil.optString(cursor, "file_jpg_bookshelf");
		this.fileXML = DatabaseUtil.optString(cursor, "file_xml");
		this.fileSearchXML = DatabaseUtil.optString(cursor, "file_search_xml");
		this.fileSizePDF = DatabaseUtil.optString(cursor, "file_size_pdf");
		this.displayOrder = DatabaseUtil.optInt(cursor, "display_order");
		this.hash = DatabaseUtil.optString(cursor, "hash");
		this.downloaded = DatabaseUtil.optBool(cursor, "is_downloaded");
	}
	
	/**
	 * _id is left out, so an insert depends on the table to assign it and an update through these
	 * values never changes it.
	 */
	public ContentValues toContentValues() 
	{
		ContentValues values = new ContentValues();
		
		values.put("name", this.name);
		values.put("country", this.country);
		values.put("timeline", this.timeline);
		values.put("page_count", this.pageCount);
		values.put("file_pdf", this.filePDF);
		values.put("file_jpg", this.fileJPG);
		values.put("file_jpg_bookshelf", this.fileJPGBookshelf);
		values.put("file_xml", this.fileXML);
		values.put("file_search_xml", this.fileSearchXML);
		values.put("file_size_pdf", this.fileSizePDF);
		values.put("display_order", this.displayOrder);
		values.put("hash", this.hash);
		values.put("is_downloaded", this.downloaded);

		return values;
	}
}
