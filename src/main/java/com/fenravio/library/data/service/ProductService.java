/*
 * Keeps a product catalog and a shelf of books in step through an Android ContentResolver,
 * converting ProductInfo and BookInfo to ContentValues for writes and building them from cursors
 * on reads. Products are keyed by a SHA-1 of name, country, cleaned timeline and page count, which
 * lets syncProducts match incoming items to stored rows and update or insert them. Each book
 * points at a product through _product_id; deleting a book clears that product's downloaded flag
 * and removes the book's file. Books carry a display_order where 0 is the top slot, and creating,
 * deleting, swapping or moving a book to the top renumbers the other books to make room or close
 * the gap.
 */
package com.fenravio.library.data.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.fenravio.library.Constants;
import com.fenravio.library.data.model.BookContact;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.ProductContact;
import com.fenravio.library.data.model.ProductInfo;
import com.drarerio.android.framework.util.SecurityUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProductService
	extends BaseService
{
    private static final String LOG_TAG = ProductService.class.getSimpleName();

    public ProductService(ContentResolver contentResolver)
    {
        super(contentResolver);
    }

    public void syncProducts(List<ProductInfo> products)
    	throws	NoSuchAlgorithmException,
    			IllegalArgumentException
    {

    	// no products stored yet, all of them are new
    	if (this.getProductsCount() < 1)
    	{
    		// Empty store: every product is inserted, and the count is queried again on each pass
    		// so the orders rise with each insert; three products get 1, 2 and 3.
    		for (ProductInfo prod : products)
    		{
    			// The hash is set on the object before insert, so createProduct's own blank check
    			// finds it filled and does not compute it again.
    			String hash = prod.getHash();
    			if (StringUtils.isBlank(hash))
    			{
    				hash = this.generateHash(prod);
    				prod.setHash(hash);
    			}

    			int lastCount = this.getProductsCount();
    			prod.setDisplayOrder(lastCount + 1);
    			this.createProduct(prod, true);
    		}
    	}
    	else
    	{
    		// Non-empty store: products are matched to stored rows by hash, and those with no
    		// match are inserted without a display order being assigned here.
    		for (ProductInfo prod : products)
    		{
    			String hash = prod.getHash();
    			if (StringUtils.isBlank(hash))
    			{
    				hash = this.generateHash(prod);
    				prod.setHash(hash);
    			}

    			// Matching depends on the hash inputs staying unchanged; a product whose name or
    			// page count changed hashes differently and is inserted as a new row.
    			ProductInfo prodInDB = this.getProductByHash(hash);
    			if (prodInDB != null)
    			{
    				// reuse the original download value
    				// to prevent erase of download status
    				prod.setDownloaded(prodInDB.isDownloaded());

    				// The stored row is overwritten with every field from the incoming product,
    				// under the stored id.
    				this.updateProduct(prodInDB.getId(), prod);

    				// in case the product name has been changed,
    				// we need to get associated book to update the title as well
					BookInfo book = this.getBookFromProductId(prodInDB.getId());
					if (book != null)
					{
						book.setTitle(prod.getDisplayTitle());
						this.updateBook(book);
					}
    			}
    			else
    			{
    				this.createProduct(prod, true);
    			}
    		}
    	}
    }

    /**
     * With ensureHashGenerated false, the product is inserted even if its hash is blank, and
     * generateHash is never called, so its exceptions cannot occur.
     */
    public long createProduct(ProductInfo product, boolean ensureHashGenerated)
    	throws	NoSuchAlgorithmException,
    			IllegalArgumentException
    {
    	if (ensureHashGenerated)
    	{
    		if (StringUtils.isBlank(product.getHash()))
    		{
    			product.setHash(this.generateHash(product));
    		}
    	}

        return this.createProduct(product);
    }

    public long createProduct(ProductInfo product)
    {
        // The provider returns the new row's URI, and parseId reads the id from its last path
        // segment.
        Uri uri = this.getContentResolver().insert(ProductContact.CONTENT_URI, product.toContentValues());
        Log.d(LOG_TAG, "inserted URI = " + uri);
        return ContentUris.parseId(uri);
    }

    public boolean updateProduct(ProductInfo product)
    {
        return this.updateProduct(product.getId(), product);
    }

    public boolean updateProduct(long productId, ProductInfo product)
    {
        // Ids start at 1, so zero or a negative value means the product was never stored and is
        // rejected before any query.
        if (productId <= 0)
        {
            throw new IllegalArgumentException("productId must greater than zero");
        }

        int noRowUpdated = this.getContentResolver().update(
        		ProductContact.CONTENT_URI,
        		product.toContentValues(),
                String.format("%s = ?", "_id"),
                new String[] { String.valueOf(productId) }
                );

        // True only when exactly one row changed; zero means no row has that id.
        return noRowUpdated == 1 ? true : false;
    }

    public ProductInfo getProduct(long productId)
    {
        ProductInfo product = null;
        // Looks up a single row by primary key; returns null when no row matches.
        Cursor cursor = this.getContentResolver().query(
        		ProductContact.CONTENT_URI,
                ProductContact.PROJECTIONS,
                String.format("%s = ?", "_id"),
                new String[] { String.valueOf(productId) },
                null
                );

        if (cursor != null && cursor.getCount() > 0)
        {
        	product = new ProductInfo(cursor);
        }

        cursor.close();
        return product;
    }

    public List<ProductInfo> getProducts()
    {
        List<ProductInfo> products = new ArrayList<ProductInfo>();

        // Rows are sorted by display_order so the list follows the stored order.
        Cursor cursor = this.getContentResolver().query(
                ProductContact.CONTENT_URI,
                ProductContact.PROJECTIONS,
                null,
                null,
                "display_order"
                );

        if (cursor != null && cursor.getCount() > 0)
        {
        	do
        	{
        		products.add(new ProductInfo(cursor));
        	}
        	while (cursor.moveToNext());
        }

        cursor.close();
        return products;
    }

    public int getProductsCount()
    {
    	// The count(*) projection yields a single row whose first column holds the number of
    	// stored products.
    	Cursor countCursor = this.getContentResolver().query(
    			ProductContact.CONTENT_URI,
                new String[] { "count(*) AS count" },
                null,
                null,
                null
                );
    	countCursor.moveToFirst();
        int count = countCursor.getInt(0);
        countCursor.close();

        return count;
    }

    public String generateHash(ProductInfo product)
    	throws	NoSuchAlgorithmException,
    			IllegalArgumentException
    {
    	// pageCount may be zero; only a negative value or a blank text field is rejected, with
    	// IllegalArgumentException.
    	if (StringUtils.isBlank(product.getName()) ||
    		StringUtils.isBlank(product.getCountry()) ||
    		StringUtils.isBlank(product.getTimeline()) ||
    		product.getPageCount() < 0)
    	{
    		throw new IllegalArgumentException("Product must have name, country, timeline and pageCount altogether");
    	}

    	// remove * TEST * from product timeline
    	final String modProductTimeline = product.getTimeline().replace(Constants.TOKEN_INTRANET_TEST, "").trim();

    	// generate hash based on String = product name + product country + product timeline + product page count
    	return SecurityUtils.generateSHA1Hash(product.getName() + product.getCountry() + modProductTimeline + product.getPageCount());
    }

    public long createBook(BookInfo book)
    {
        // The book is inserted first so it has an id; the reorder step then puts it in slot 0.
        Uri uri = this.getContentResolver().insert(BookContact.CONTENT_URI, book.toContentValues());
        Log.d(LOG_TAG, "inserted URI = " + uri);
        long newBookId = ContentUris.parseId(uri);
        this.ensureBookDisplayOrderWhenCreated(newBookId);
        return newBookId;
    }

    public BookInfo getBook(long bookId)
    {
        BookInfo book = null;
        Cursor cursor = this.getContentResolver().query(
        		BookContact.CONTENT_URI,
                BookContact.PROJECTIONS,
                String.format("%s = ?", "_id"),
                new String[] { String.valueOf(bookId) },
                null
                );

        if (cursor != null && cursor.getCount() > 0)
        {
            book = new BookInfo(cursor);
        }

        cursor.close();
        return book;
    }

    public BookInfo getBookFromProductId(long productId)
    {
        BookInfo book = null;
        Cursor cursor = this.getContentResolver().query(
        		BookContact.CONTENT_URI,
                BookContact.PROJECTIONS,
                String.format("%s = ?", "_product_id"),
                new String[] { String.valueOf(productId) },
                null
                );

        if (cursor != null && cursor.getCount() > 0)
        {
            book = new BookInfo(cursor);
        }

        cursor.close();
        return book;
    }

    public boolean updateBook(BookInfo book)
    {
    	return this.updateBook(book, false);
    }

    /**
     * With isUpdateTimestamp true, date_added is set to the current time in whole seconds, which
     * moves the book to the front of the default date-sorted list.
     */
    public boolean updateBook(BookInfo book, boolean isUpdateTimestamp)
    {
    	ContentValues cv = book.toContentValues();

		if (isUpdateTimestamp)
		{
			cv.put("date_added", System.currentTimeMillis() / 1000);
		}

		int noRowUpdated = this.getContentResolver().update(
        		BookContact.CONTENT_URI,
        		cv,
                String.format("%s = ?", "_id"),
                new String[] { String.valueOf(book.getId()) }
                );

        return  noRowUpdated == 1 ? true : false;
    }

    public boolean deleteBook(BookInfo book)
    {
    	// Both the id and a non-negative display order are needed: the id picks the row, and the
    	// order tells which books to shift down afterwards.
    	if (book.getId() <= 0)
    	{
    		throw new IllegalArgumentException("book.id is not set");
    	}

    	int deletedDO = book.getDisplayOrder();
    	if (deletedDO < 0)
    	{
    		throw  new IllegalArgumentException("book.displayOrder is not set");
    	}

    	// Must run before the delete, because it finds the product id by reading the book row;
    	// once the row is gone the lookup finds nothing and the flag stays set.
    	this.markProductAsDownloaded(book.getId(), false);

    	int noRowDeleted = this.getContentResolver().delete(
        		BookContact.CONTENT_URI,
                String.format("%s = ?", "_id"),
                new String[] { String.valueOf(book.getId()) }
                );

    	// when book is deleted, the downloaded file should be also deleted
    	File targetFile = new File(book.getFileUrl());
    	// The result of File.delete is ignored, so a missing file does not affect the returned
    	// value.
    	targetFile.delete();

    	// Closes the gap: with orders 0, 1, 2 and the book at 1 deleted, the book at 2 becomes 1.
    	this.ensureBookDisplayOrderWhenDeleted(deletedDO);

    	return noRowDeleted == 1 ? true : false;
    }

	public List<BookInfo> getBooks()
	{
		return this.getBooks(false, false);
	}

	public List<BookInfo> getBooks(boolean isLoadExtrasInfo, boolean sortedByDisplayOrder)
	{
		List<BookInfo> books = new ArrayList<BookInfo>();
		// Newest first by default; display order ascending only when asked.
		String sortedBy = String.format("%s DESC", "date_added");
		if (sortedByDisplayOrder)
		{
			sortedBy = String.format("%s ASC", "display_order");
		}

		Cursor cursor = this.getContentResolver().query(
				BookContact.CONTENT_URI,
				BookContact.PROJECTIONS,
				null,
				null,
				sortedBy
				);

		if (cursor != null && cursor.getCount() > 0)
		{
			do
			{
				// With extras, each book costs one more query to load its product; a product that
				// is not found is passed on as null.
				if (isLoadExtrasInfo)
				{
					BookInfo book = new BookInfo(cursor);
					ProductInfo product = this.getProduct(book.getProductId());
					book.setExtrasInfo(product);
					books.add(book);
				}
				else
				{
					books.add(new BookInfo(cursor));
				}
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		return books;
	}

	public int getBooksCount()
	{
		// Same count(*) pattern as getProductsCount, applied to the book table.
		Cursor countCursor = this.getContentResolver().query(
				BookContact.CONTENT_URI,
				new String[] { "count(*) AS count" },
				null,
				null,
				null
				);
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();

		return count;
	}

	public boolean increaseDisplayOrder(BookInfo book)
	{
		// Increasing priority means moving toward 0, so a book already at 0 cannot go higher.
		if (book.getDisplayOrder() == 0)
		{
			throw new IllegalArgumentException("book.displayOrder is already MAX, cannot increase");
		}

		int fromDO = book.getDisplayOrder();
		// Example: a book at order 3 swaps with the book at 2.
		int toDO = fromDO - 1;

		return this.swapDisplayOrder(book.getId(), fromDO, toDO);
	}

	public boolean decreaseDisplayOrder(BookInfo book)
	{
		// any book's display order value is from zero to max count
		// so (max count - 1) refers to MIN display order
		int minDO = this.getBooksCount() - 1;

		if (book.getDisplayOrder() == minDO)
		{
			throw new IllegalArgumentException("book.displayOrder is already MIN, cannot increase");
		}
		int fromDO = book.getDisplayOrder();
		// Moving down swaps with the book one slot further from the top.
		int toDO = fromDO + 1;

		return this.swapDisplayOrder(book.getId(), fromDO, toDO);
	}

	public void setDisplayOrderToTop(BookInfo book)
	{
		// A book already at the top needs no change.
		if (book.getDisplayOrder() == 0)
		{
			return;
		}

		// Example: orders 0, 1, 2, 3 with the book at 2 moved to the top: it becomes 0, the books
		// at 0 and 1 become 1 and 2, and the book at 3 stays put.
		int originalDO = book.getDisplayOrder();
		List<BookInfo> allBooks = this.getBooks();
		for (BookInfo aBook : allBooks)
		{
			// Matches by id and updates the freshly loaded copy, so the passed-in object's own
			// displayOrder is left unchanged.
			if (aBook.getId() == book.getId())
			{
				aBook.setDisplayOrder(0);
				this.updateBook(aBook);
			}
			else
			{
				int previousDO = aBook.getDisplayOrder();
				if (previousDO < originalDO)
				{
					aBook.setDisplayOrder(previousDO + 1);
					this.updateBook(aBook);
				}
			}
		}
	}

	/**
	 * Takes a book id, not a product id, and resolves it to the linked product through the book
	 * row's _product_id.
	 */
	public boolean markProductAsDownloaded(long bookId, boolean isDownloaded)
	{
		boolean result = false;

		Cursor cursor1 = this.getContentResolver().query(
				BookContact.CONTENT_URI,
				BookContact.PROJECTIONS,
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(bookId) },
				null
				);

		// When no book has this id, nothing is updated and false is returned.
		if (cursor1 != null && cursor1.getCount() > 0)
		{
			long productId = cursor1.getLong(cursor1.getColumnIndex("_product_id"));

			ContentValues values = new ContentValues();
			// The flag is written to the product table, so it is shared by every book that points
			// to that product.
			values.put("is_downloaded", isDownloaded);

			int noRowUpdated = this.getContentResolver().update(
					ProductContact.CONTENT_URI,
			        values,
			        String.format("%s = ?", "_id"),
			        new String[] { String.valueOf(productId) }
			        );

		    result = (noRowUpdated == 1) ? true : false;
		}

		cursor1.close();

		return result;
	}

	/**
	 * <p>Boolean value 'isProcess' is POSITIVE related.</p>
	 * <p>By default, 'isProcess' is false, it means book is not yet processed</p>
	 * <p>When book is processed, set 'isProcess' as true</p>
	 */
	public boolean markBookAsProcessed(long bookId, boolean isProcessed)
	{
		boolean result = false;

		Cursor cursor1 = this.getContentResolver().query(
				BookContact.CONTENT_URI,
				BookContact.PROJECTIONS,
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(bookId) },
				null
				);

		// The book is looked up first so that a missing id gives false without an update call.
		if (cursor1 != null && cursor1.getCount() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("is_processed", isProcessed);
			int noRowUpdated = this.getContentResolver().update(
					BookContact.CONTENT_URI,
			        values,
			        String.format("%s = ?", "_id"),
			        new String[] { String.valueOf(bookId) }
			        );

		    result = noRowUpdated == 1 ? true : false;
		}

		cursor1.close();

		return result;
	}

    protected ProductInfo getProductByHash(String hash)
    {
        // Loads every product row and compares hashes one by one, returning the first match or
        // null when none match.
        Cursor cursor = this.getContentResolver().query(
        		ProductContact.CONTENT_URI,
                ProductContact.PROJECTIONS,
                null,
                null,
                null
                );
        ProductInfo product = null;

        if (cursor != null && cursor.getCount() > 0)
        {
        	do
        	{
        		String candidateHash = cursor.getString(cursor.getColumnIndex("hash"));
        		if (candidateHash.equals(hash))
        		{
        			product = new ProductInfo(cursor);
    			    break;
         	   }
        	}
        	while (cursor.moveToNext());
        }

        cursor.close();
        return product;
    }


    /**
     * Swap the value of book's display order between from DO and to DO, works on both direction.
     *
     * @param bookId - book id
     * @param fromDO - book's original display order value
     * @param toDO
     * 				- book's to-be display order value
     * 				- from DO - 1 means from DO will be the NEW MAX display order
     * 				- from DO + 1 means from DO will be the NEW MIN display order
     *
     * @return <ul>
     * 		<li>true, if successfully swapped the value of display order</li>
     * 		<li>false, if unsuccessfully</li>
     * 	</ul>
     */
    protected boolean swapDisplayOrder(long bookId, int fromDO, int toDO)
    {
    	boolean result = false;
    	Cursor cursor1 = this.getContentResolver().query(
    			BookContact.CONTENT_URI,
    			BookContact.PROJECTIONS,
    			String.format("%s = ?", "display_order"),
    			new String[] { String.valueOf(toDO) },
    			null
    			);

    	if (cursor1 != null && cursor1.getCount() > 0)
    	{
    		ContentValues v1 = new ContentValues();
    		v1.put("display_order", toDO);

    		ContentValues v2 = new ContentValues();
    		v2.put("display_order", fromDO);

    		// The two updates are separate calls, so if the second one fails the first change
    		// still stands and both books can end up with the same order.
    		int noRowUpdated1 = this.getContentResolver().update(
    				BookContact.CONTENT_URI,
    				v1,
    				String.format("%s = ?", "_id"),
    				new String[] { String.valueOf(bookId) }
    				);

    		int noRowUpdated2 = this.getContentResolver().update(
    				BookContact.CONTENT_URI,
    				v2,
    				String.format("%s = ?", "_id"),
    				new String[] { String.valueOf(cursor1.getLong(cursor1.getColumnIndex("_id"))) }
    				);

    		result = (noRowUpdated1 == 1 && noRowUpdated2 == 1) ? true : false;
    	}

    	cursor1.close();

    	return result;
    }

    protected void ensureBookDisplayOrderWhenCreated(long createdBookId)
    {
    	// Runs after the insert, so the new book is in the list and is matched by its id.
    	List<BookInfo> allBooks = this.getBooks();
    	for (BookInfo book : allBooks)
    	{
    		// new book always gets 0 (from highest priority)
    		if (book.getId() == createdBookId)
    		{
    			book.setDisplayOrder(0);
    		}
    		// the rest book has display order value lower
    		// the value is bounded by number of books in bookshelf
    		else
    		{
    			// Every other book moves down one slot: orders 0 and 1 become 1 and 2, and the new
    			// book takes 0.
    			int previousDO = book.getDisplayOrder();
    			book.setDisplayOrder(previousDO + 1);
    		}

    		// Every book is written back, including those whose other fields did not change.
    		this.updateBook(book);
    	}
    }

    protected void ensureBookDisplayOrderWhenDeleted(int deletedBookDisplayOrder)
    {
    	List<BookInfo> allBooks = this.getBooks();
    	for (BookInfo book : allBooks)
    	{
    		int bookDO = book.getDisplayOrder();
    		// Only books below the deleted slot shift up; books above it keep their order.
    		if (bookDO > deletedBookDisplayOrder)
    		{
    			book.setDisplayOrder(bookDO - 1);
    			this.updateBook(book);
    		}
    	}
    }
}
