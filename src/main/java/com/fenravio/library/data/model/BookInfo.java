/*
 * Represents one row of the books table as a plain object and converts it both ways. The Cursor
 * constructor reads a row by column name, toContentValues builds values for an insert or update,
 * and createFrom maps a ProductInfo onto a new book. displayDescription and fileJPG are extra
 * display fields kept only in memory; none of the methods shown reads them from or writes them to
 * the table.
 */
package com.fenravio.library.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.drarerio.android.framework.util.DatabaseUtil;

public class BookInfo {
    
    /**
     * Row key; stays 0 until set or read from a cursor, and toContentValues leaves it out so the
     * database assigns it.
     */
    private long id;
    private long productId;
    private String title;
    private String thumbnailUrl;
    private String fileUrl;
    private String indexXmlUrl;
    private boolean newly;
    private boolean processed;
    /**
     * Starts at -1, the same value the display_order column defaults to.
     */
    private int displayOrder = -1;
    
    /**
     * Not a table column; filled only through setExtrasInfo.
     */
    private String displayDescription;
    private String fileJPG;

    public BookInfo() {}
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getProductId() {
        return productId;
    }
    public void setProductId(long productId) {
        this.productId = productId;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public String getFileUrl() {
        return fileUrl;
    }
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
    public String getIndexXmlUrl() {
        return indexXmlUrl;
    }
    public void setIndexXmlUrl(String indexXmlUrl) {
        this.indexXmlUrl = indexXmlUrl;
    }
    public boolean isNewly() {
        return newly;
    }
    public void setNewly(boolean newly) {
        this.newly = newly;
    }
    public boolean isProcessed() {
        return processed;
    }
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    
    /**
     * Copies the product id, display title, bookshelf image URL, PDF URL and index XML URL. The
     * new book starts marked new and unprocessed, with id 0 and display order -1, and its extra
     * display fields stay unset.
     */
    public static BookInfo createFrom(ProductInfo pInfo) {
        BookInfo bInfo = new BookInfo();
        bInfo.setProductId(pInfo.getId());
        bInfo.setTitle(pInfo.getDisplayTitle());
        bInfo.setThumbnailUrl(pInfo.getFileJPGBookshelf());
        bInfo.setFileUrl(pInfo.getFilePDF());
        bInfo.setIndexXmlUrl(pInfo.getFileXML());
        bInfo.setNewly(true);
        bInfo.setProcessed(false);
        return bInfo;
    }

    /**
     * Expects a cursor positioned on a row. _ID and product id are read with getColumnIndex and
     * getLong, so both columns must be in the projection; the other columns go through
     * DatabaseUtil helpers.
     */
    public BookInfo(Cursor cursor) {
        this();
        this.id = cursor.getLong(cursor.getColumnIndex(BookContact.Columns._ID));
        this.productId = cursor.getLong(cursor.getColumnIndex(BookContact.Columns.PRODUCT_ID));
        this.title = DatabaseUtil.optString(cursor, BookContact.Columns.TITLE);
        this.thumbnailUrl = DatabaseUtil.optString(cursor, BookContact.Columns.THUMBNAIL_URL);
        this.fileUrl = DatabaseUtil.optString(cursor, BookContact.Columns.FILE_URL);
        this.indexXmlUrl = DatabaseUtil.optString(cursor, BookContact.Columns.INDEX_XML_URL);
        this.newly = DatabaseUtil.optBool(cursor, BookContact.Columns.IS_NEW);
        this.processed = DatabaseUtil.optBool(cursor, BookContact.Columns.IS_PROCESSED);
        this.displayOrder = DatabaseUtil.optInt(cursor, BookContact.Columns.DISPLAY_ORDER);
    }

    /**
     * Leaves out _ID and date_added, so an insert gets an auto-increment key and the insert-time
     * default. The product id is put as a decimal string, which the INTEGER column stores as a
     * number. The booleans are bound as 1 or 0.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(BookContact.Columns.PRODUCT_ID, Long.toString(productId));
        values.put(BookContact.Columns.TITLE, title);
        values.put(BookContact.Columns.THUMBNAIL_URL, thumbnailUrl);
        values.put(BookContact.Columns.FILE_URL, fileUrl);
        values.put(BookContact.Columns.INDEX_XML_URL, indexXmlUrl);
        values.put(BookContact.Columns.IS_NEW, newly);
        values.put(BookContact.Columns.IS_PROCESSED, processed);

        values.put(BookContact.Columns.DISPLAY_ORDER, displayOrder);
        return values;
    }

    /**
     * Copies only the two in-memory display fields from the product; the row fields are left
     * unchanged.
     */
    public void setExtrasInfo(ProductInfo pInfo) {
        this.displayDescription = pInfo.getDisplayDescription();
        this.fileJPG = pInfo.getFileJPG();
    }
    
    public void setExtrasInfo(String displayDescription, String fileJPG) {
        this.displayDescription = displayDescription;
        this.fileJPG = fileJPG;
    }

    public String getDisplayDescription() {
        return displayDescription;
    }

    public String getFileJPG() {
        return fileJPG;
    }
    
    
}
