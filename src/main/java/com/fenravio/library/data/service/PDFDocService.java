/*
 * Stores and reads a book's catalog and entries, bookmarks and saved search results through the
 * ContentResolver held by BaseService, and runs full-text searches of a book on one background
 * thread. Bookmarks and search results keep a dense display_order per book. It is derived from a
 * row count on insert and, for bookmarks, renumbered after each delete. A search either runs
 * PDFTron's TextSearch over the PDF file, or matches a regex against the text of a search XML that
 * is downloaded once into the app cache. Both kinds report page progress, hits and completion to
 * an ISearchServiceSearchListner. Starting any search first stops the previous one, and setContext
 * must be called before an XML search because the cache directory comes from that Context.
 */
package com.fenravio.library.data.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.BookmarkContact;
import com.fenravio.library.data.model.BookmarkInfo;
import com.fenravio.library.data.model.CatalogContact;
import com.fenravio.library.data.model.CatalogEntryContact;
import com.fenravio.library.data.model.CatalogEntryInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.model.SearchResultContact;
import com.fenravio.library.data.model.SearchResultInfo;
import com.fenravio.library.data.util.FileUtils;
import com.drarerio.android.framework.util.DatabaseUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Highlights;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.TextSearch;
import pdftron.PDF.TextSearchResult;

public class PDFDocService extends BaseService implements ISearchService, IBookService {
  
  private final static String LOG_TAG = PDFDocService.class.getSimpleName();
  
  /**
   * A single-thread executor runs every search, so at most one runs at a time and listener
   * callbacks come from that thread, not from the caller's.
   */
  private ExecutorService mExecutorService = null;
  /**
   * Together with mSearchingRunnable, this holds the latest submitted search so
   * stopPendingSearchTextAsync can both cancel its Future and raise its stop flag.
   */
  private Future<?> mSearchingTaskFuture;
  private Stoppable mSearchingRunnable;
  /**
   * Stays null until setContext is called, and the search XML cache methods dereference it to get
   * the cache directory.
   */
  private Context mContext;

  public PDFDocService(ContentResolver contentResolver) {
    super(contentResolver);
    mExecutorService = Executors.newSingleThreadExecutor();
  }
  
  public void setContext(Context context) {
    mContext = context;
  }

  /**
   * Opens the book's file as a new PDFDoc and does not close it, so the caller must. A missing
   * file raises IllegalArgumentException before PDFTron is touched.
   */
  public PDFDoc getPDFDoc(BookInfo book) throws PDFNetException {
    File filePath = new File(book.getFileUrl());
    if (!filePath.exists())
      throw new IllegalArgumentException(String.format("%s is not existed", filePath.toURI().toString()));
    return new PDFDoc(filePath.getAbsolutePath());
  }
  
  /**
   * Inserts the catalog row first and takes its id from the returned URI. Each entry is then
   * stamped with that id and with its list index as display order, so entries [a, b, c] are stored
   * with orders 0, 1 and 2. The passed-in entry objects are changed in place.
   */
  public long createCatalogWithEntries(CatalogInfo catalog) {
    if (catalog.getBookId() <= 0)
      throw new IllegalArgumentException("catalog.bookId is not set");
    
    Uri uri = getContentResolver().insert(
        CatalogContact.CONTENT_URI,
        catalog.toContentValues());
    
    Log.d(LOG_TAG, "inserted URI = " + uri);

    long catalogId = ContentUris.parseId(uri);
    
    List<CatalogEntryInfo> catalogEntries = catalog.getEntries();
    if (catalogEntries != null && catalogEntries.size() > 0) {
      for (int i = 0; i < catalogEntries.size(); i++) {
        CatalogEntryInfo entry = catalogEntries.get(i);
        entry.setCatalogId(catalogId);
        entry.setDisplayOrder(i);
        uri = getContentResolver().insert(
            CatalogEntryContact.CONTENT_URI,
            entry.toContentValues());
        Log.d(LOG_TAG, "inserted URI = " + uri);
      }
    }

    return catalogId;
  }
  
  /**
   * Returns null when no catalog row has this book id; otherwise it builds the catalog from the
   * cursor and attaches its entries, loaded in display_order order by getCatalogEntries.
   */
  public CatalogInfo getCatalogFromBookId(long bookId) {
    CatalogInfo catalog = null;
    Cursor cursor = getContentResolver().query(
        CatalogContact.CONTENT_URI,
        CatalogContact.PROJECTIONS,
        String.format("%s = ?", "_book_id"),
        new String[] {String.valueOf(bookId)},
        null);
    if (cursor != null && cursor.getCount() > 0) {
      catalog = new CatalogInfo(cursor);
    }

    cursor.close();

    if (catalog != null) {
      List<CatalogEntryInfo> entries = getCatalogEntries(catalog.getId());
      catalog.setEntries(entries);
    }

    return catalog;
  }
  
  /**
   * The new bookmark goes last: with three bookmarks already on the book, the last order is 2 and
   * this one gets 3. When the book has none, the last order is -1 and the bookmark keeps whatever
   * display order it already carries.
   */
  public long addBookmark(BookmarkInfo bookmark) {
    if (bookmark.getBookId() <= 0)
      throw new IllegalArgumentException("bookmark.bookId is not set");

    int lastBookmarkDisplayOrder = getLastBookmarkDisplayOrderOnBook(bookmark.getBookId());

    if (lastBookmarkDisplayOrder >= 0)
      bookmark.setDisplayOrder(lastBookmarkDisplayOrder + 1);
    
    Uri uri = getContentResolver().insert(
        BookmarkContact.CONTENT_URI,
        bookmark.toContentValues());
    
    return ContentUris.parseId(uri);
  }
  
  
  /**
   * Writes every value from toContentValues to the row with this id, and reports success only when
   * exactly one row changed.
   */
  public boolean updateBookmark(BookmarkInfo bookmark) {
    boolean result = true;
    if (bookmark.getId() <= 0)
      throw new IllegalArgumentException("bookmark.id must greater than zero");
    
    int noRowUpdated = getContentResolver().update(
        BookmarkContact.CONTENT_URI,
        bookmark.toContentValues(),
        String.format("%s = ?", "_id"),
        new String[] {String.valueOf(bookmark.getId())}
    );
    
    if (noRowUpdated != 1)
      result = false;

    return result;
  }

  
  /**
   * Validates the book id, but deletes by the bookmark's own id. The result reflects only the
   * delete; the renumbering updates after it do not affect what is returned.
   */
  public boolean deleteBookmark(BookmarkInfo bookmark) {
    boolean result = true;
    if (bookmark.getBookId() <= 0)
      throw new IllegalArgumentException("bookmark.bookId is not set");

    long bookId = bookmark.getBookId();
    
    int noRowDeleted = getContentResolver().delete(
        BookmarkContact.CONTENT_URI,
        String.format("%s = ?", "_id"),
        new String[] {String.valueOf(bookmark.getId())}
    );
    
    if (noRowDeleted != 1) {
      result = false;
    }
    
    // Renumbers what is left to 0..n-1 so that getLastBookmarkDisplayOrderOnBook, which relies on
    // a count, stays correct. For example, orders 0, 1, 2, 3 with 1 deleted become 0, 1, 2, with
    // one update per remaining bookmark.
    List<BookmarkInfo> remaining = getAllBookmarks(bookId);
    for (int i = 0; i < remaining.size(); i++) {
      BookmarkInfo item = remaining.get(i);
      item.setDisplayOrder(i);
      updateBookmark(item);
    }
    
    return result;
  }
  
  
  /**
   * Returns null when no row has this id.
   */
  public BookmarkInfo getBookmark(long bookmarkId) {
    BookmarkInfo bookmark = null;
    
    Cursor cursor = getContentResolver().query(
        BookmarkContact.CONTENT_URI,
        BookmarkContact.PROJECTIONS,
        String.format("%s = ?", "_id"),
        new String[] {String.valueOf(bookmarkId)},
        null);
    if (cursor != null && cursor.getCount() > 0) {
      bookmark = new BookmarkInfo(cursor);
    }
    
    cursor.close();
    
    return bookmark;
  }
  
  
  /**
   * Returns the book's bookmarks sorted by display_order, or an empty list when there are none.
   */
  public List<BookmarkInfo> getAllBookmarks(long bookId) {
    List<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
    
    Cursor cursor = getContentResolver().query(
        BookmarkContact.CONTENT_URI,
        BookmarkContact.PROJECTIONS,
        String.format("%s = ?", "_book_id"),
        new String[] {String.valueOf(bookId)},
        "display_order");
    if (cursor != null && cursor.getCount() > 0) {
      do {
        bookmarks.add(new BookmarkInfo(cursor));
      } while (cursor.moveToNext());
    }
    
    cursor.close();
    
    return bookmarks;
  }

  
  /**
   * Searches the PDF with PDFTron's TextSearch over an optional page range, collecting every hit's
   * highlights and reporting before-start, start, found, page and finish events to the listener.
   */
  public class SearchTextAsyncRunnable implements Stoppable {
    
    private String mPattern;
    private File mFilePath;
    private ISearchServiceSearchListner mListener;
    /**
     * The page bounds default to -1; run() turns a start of 0 or less into -1 and clamps end to
     * the page count before passing both to TextSearch.begin.
     */
    private int start = -1;
    private int end = -1;
    /**
     * Volatile because stop() is called from the caller's thread while run() polls the flag on the
     * executor thread.
     */
    private volatile boolean mIsStopped = false;
    
    public SearchTextAsyncRunnable(
        String pattern,
        File filePath,
        ISearchServiceSearchListner listener,  int start, int end) {
      // also match the alternate characters used in the document text
      mPattern = pattern.replaceAll("\"", "[\"Й]").replaceAll("x", "[xК]").replaceAll("'", "['И]");
      mFilePath = filePath;
      mListener = listener;
      this.start = start;
      this.end = end;
    }
    
    public SearchTextAsyncRunnable(
        String pattern,
        File filePath,
        ISearchServiceSearchListner listener) {
      // Leaves both page bounds at -1, which run() passes unchanged to TextSearch.begin.
      this(pattern, filePath, listener, -1, -1);
    }

    @Override
    public void stop() {
      setStopped(true);
    }
    
    private void setStopped(boolean isStop) {
      if (mIsStopped != isStop) {
        mIsStopped = isStop;
      }
    }

    @Override
    public void run() {
      int totalPageCount;
      // Any stop requested before the task started is cleared here; cancelling the Future in
      // stopPendingSearchTextAsync keeps a queued task from running at all.
      setStopped(false);
      try {
        // A PDFNetException from here on, including one thrown while opening, lands in the outer
        // catch, which still sends a finish event with empty highlights.
        PDFDoc doc = new PDFDoc(mFilePath.getAbsolutePath());

        totalPageCount = doc.getPageCount();
        if (mListener != null)
          mListener.searchTextAsyncBeforeStart(PDFDocService.this, totalPageCount);

        // The document stays locked for the whole search. It is unlocked and closed even when a
        // PDFNetException is thrown mid-search.
        doc.lock();
        TextSearch txtSearch = new TextSearch();
        Highlights allHLTs = new Highlights();
        try {
          // The mode value is passed to TextSearch.begin unchanged.
          int mode = 113;

          if (mListener != null)
            mListener.searchTextAsyncStart(PDFDocService.this);
        
          // For example, start 0 and end 500 on a 300-page document are passed as -1 and 300; an
          // end of -1 stays -1.
          if (start <= 0) start = -1;
          if (end > doc.getPageCount()) end = doc.getPageCount();
        
          txtSearch.begin(doc, mPattern, mode, start, end);

          Log.d(LOG_TAG, "begin");
          // Result code 2 is handled as a hit and code 1 as page progress, and code 0 ends the
          // loop. Any other code just runs the search again until stop() is called.
          while (!mIsStopped) {
            TextSearchResult searchResult = txtSearch.run();
            if (searchResult.getCode() == 2) {
              Log.d(LOG_TAG, "found");
              Highlights highlights = searchResult.getHighlights();
              // allHLTs grows with each hit, and the listener is given this whole cumulative set
              // on every found event, not just the new hit's highlights.
              allHLTs.add(highlights);
        
              if (mListener != null) {
                SearchResultInfo info = SearchResultInfo.create(searchResult);
                mListener.searchTextAsyncFound(PDFDocService.this, info, allHLTs);
              }
            } else if (searchResult.getCode() == 1) {
              Log.d(LOG_TAG, "page");
              if (mListener != null)
                mListener.searchTextAsyncPage(PDFDocService.this, txtSearch.getCurrentPage(), totalPageCount);
            } else if (searchResult.getCode() == 0) {
              break;
            }
          }
        } finally {
          // The search is destroyed before the document is unlocked and closed, and this runs on
          // normal exit, on stop and on a PDFNetException.
          txtSearch.destroy();
          doc.unlock();
          doc.close();
        }
        
        // A stopped search still reaches this point and reports the highlights found so far.
        if (mListener != null)
          mListener.searchTextAsyncFinish(PDFDocService.this, allHLTs, mPattern);
      } catch (PDFNetException e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        // A failed search still finishes, with no highlights.
        if (mListener != null)
          mListener.searchTextAsyncFinish(PDFDocService.this, new Highlights(), mPattern);
      }
    }
  }
  
  /**
   * Searches the book's cached search XML instead of the PDF. It matches a case-insensitive regex
   * against each text node and reports each hit with nearby text and the current page number,
   * passing null highlights.
   */
  public class SearchTextAsyncXMLRunnable implements Stoppable {

    private String mPattern;
    private Pattern mRegex;
    private String mFilePath;
    private ISearchServiceSearchListner mListener;
    private volatile boolean mIsStopped = false;
    private ProductInfo prod;
    private BookInfo book;
    
    /**
     * A hit's reported context reaches up to 20 characters before it and 40 characters after the
     * query length.
     */
    private final static int NO_OF_CHARS_LOOKUP_BOUND_BACKWARD = 20;
    private final static int NO_OF_CHARS_LOOKUP_BOUND_FORWARD = 40;
    
    public SearchTextAsyncXMLRunnable(
        ProductInfo prod,
        BookInfo book,
        String pattern,
        String filePath,
        ISearchServiceSearchListner listener) {
      mFilePath = filePath;
      mListener = listener;
      this.prod = prod;
      this.book = book;

      // The query is matched literally, case-insensitively, except that each "x" is widened into
      // the class [xК], so it also finds the alternate character used in the document text.
      mPattern = pattern;
      // Pattern.quote wraps the query in \Q...\E, and each x is closed off into a class. So "box"
      // compiles from \Qbo\E[xК]\Q\E, and with case-insensitive matching an uppercase X also
      // matches.
      mRegex = Pattern.compile(Pattern.quote(pattern).replace("x", "\\E[xК]\\Q"),
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public void stop() {
      setStopped(true);
    }

    private void setStopped(boolean isStop) {
      if (mIsStopped != isStop)
        mIsStopped = isStop;
    }

    
    @Override
    public void run() {
      setStopped(false);
      int totalPageCount = -1;

      // get the total page count
      PDFDoc doc;
      // The PDF is opened only to read its page count for progress events; if that fails, the
      // count stays -1 and the search still goes ahead.
      try {
        doc = new PDFDoc(book.getFileUrl());
        totalPageCount = doc.getPageCount();
        doc.close();
      } catch (PDFNetException e) {
        e.printStackTrace();
      }

      if (mListener != null)
        mListener.searchTextAsyncBeforeStart(PDFDocService.this,
                totalPageCount);

      if (mListener != null)
        mListener.searchTextAsyncStart(PDFDocService.this);
      // This may download the XML on the executor thread when it is not cached yet. A null stream
      // skips straight to the finish event.
      InputStream is = getCacheSearchXml(book, prod);
      if (is != null) {
        try {
          XmlPullParser parser = Xml.newPullParser();
          parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
          parser.setInput(is, null);
          int event = parser.getEventType();
          String text;
          int pageNo = -1;

          while ((event != XmlPullParser.END_DOCUMENT) && !mIsStopped) {
            // getName is null for text events, and only the start-tag branch reads it.
            String tagName = parser.getName();
            switch (event) {
            case XmlPullParser.START_DOCUMENT:
              break;
            case XmlPullParser.START_TAG:
              // The first attribute of each Page element is parsed as the page number and used for
              // every following text node until the next Page. Text before any Page is reported
              // with page -1.
              if (tagName.equals("Page")) {
                String pageStr = parser.getAttributeValue(0);
                pageNo = Integer.parseInt(pageStr);
                if (mListener != null)
                  mListener.searchTextAsyncPage(PDFDocService.this, pageNo,
                      totalPageCount);
              }
              break;
            case XmlPullParser.END_TAG:
              break;
            case XmlPullParser.TEXT:
              text = parser.getText();
              Matcher matcher = mRegex.matcher(text);
              int index = -1;                
              // The window lengths use the query's length, which is also the length of each hit.
              int patternSize = mPattern.length();
              int textSize = text.length();
              int ambientIndex;// for searched content
              int lookupBound;
              String ambientString;
              do {
                // Each search restarts one character past the previous hit, so overlapping matches
                // are reported too; the loop ends when no hit is left or the search is stopped.
                index = matcher.find(index + 1) ? matcher.start() : -1;
                if(index != -1 && !mIsStopped) {
                  // For example, with a 4-character query in 100 characters of text, a hit at 50
                  // gives the window [30, 94) and a hit at 80 gives [60, 100) after clamping. A
                  // hit at 5 gives [5, 49), because a window that would start before 0 starts at
                  // the hit instead.
                  ambientIndex = index - NO_OF_CHARS_LOOKUP_BOUND_BACKWARD;
                  if(ambientIndex < 0) {
                    ambientIndex = index;
                    lookupBound = patternSize + NO_OF_CHARS_LOOKUP_BOUND_FORWARD;
                  } else {
                    lookupBound = patternSize + NO_OF_CHARS_LOOKUP_BOUND_BACKWARD + NO_OF_CHARS_LOOKUP_BOUND_FORWARD ;
                  }
                  if((ambientIndex + lookupBound) > textSize) {
                    lookupBound = textSize - ambientIndex;
                  }
                  ambientString = text.substring(ambientIndex,
                                                 ambientIndex + lookupBound);
                  
                  // getting searching content
                  SearchResultInfo info = SearchResultInfo.create(mPattern, ambientString, pageNo);
                  // Each result carries the book id, since SearchResultInfo.create is given only
                  // the query, the snippet and the page.
                  info.setBookId(book.getId());
                  if (mListener != null) {
                    mListener.searchTextAsyncFound(PDFDocService.this, info, null);
                  }
                }
              } while ((index != -1) && !mIsStopped);
              break;
            default:
              break;
            }
            event = parser.next();
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Sent whether the scan completed, was stopped or failed, always with null highlights.
      if (mListener != null)
        mListener.searchTextAsyncFinish(PDFDocService.this, null, mPattern);
    }
  }

  /**
   * The file check runs on the caller's thread before the previous search is stopped, so a missing
   * file throws and leaves any running search untouched.
   */
  public void searchTextAsync(BookInfo book,
                              String pattern,
                              ISearchServiceSearchListner listener) {
    File filePath = new File(book.getFileUrl());
    if (!filePath.exists())
      throw new IllegalArgumentException(String.format("%s is not existed", filePath.toURI().toString()));
    stopPendingSearchTextAsync();
    
    mSearchingRunnable = new SearchTextAsyncRunnable(
        pattern, filePath, listener);
    mSearchingTaskFuture = mExecutorService.submit(mSearchingRunnable);
  }
  
  /**
   * Same as the whole-document search, but limited to the given page range, with the bounds
   * normalized in run().
   */
  public void searchTextAsync(BookInfo book,
                               String pattern,
                               ISearchServiceSearchListner listener, int start, int end) {
    File filePath = new File(book.getFileUrl());
    if (!filePath.exists())
      throw new IllegalArgumentException(String.format("%s is not existed", filePath.toURI().toString()));
    stopPendingSearchTextAsync();

    mSearchingRunnable = new SearchTextAsyncRunnable(
        pattern, filePath, listener, start, end);
    Log.d(LOG_TAG, "Before submit"); 
    mSearchingTaskFuture = mExecutorService.submit(mSearchingRunnable);
    Log.d(LOG_TAG, "Post submit"); 
  }
  
  /**
   * The PDF file must exist even though the hits come from the XML, since the runnable still opens
   * it for the page count.
   */
  public void searchTextAsyncUsingXML(final ProductInfo prod,
                                      final BookInfo book,
                                      String pattern,
                                      ISearchServiceSearchListner listener) {
    File filePath = new File(book.getFileUrl());
    if (!filePath.exists())
      throw new IllegalArgumentException(String.format("%s is not existed", filePath.toURI().toString()));
    
    stopPendingSearchTextAsync();

    mSearchingRunnable = new SearchTextAsyncXMLRunnable(prod, book,
                                                        pattern, book.getFileUrl(), listener);

    mSearchingTaskFuture = mExecutorService.submit(mSearchingRunnable);
  }
  
  /**
   * cancel(true) interrupts a running task or keeps a queued one from starting, and stop() raises
   * the flag that the search loops poll. The runnable reference is then dropped, so a second call
   * only rechecks the finished Future.
   */
  public void stopPendingSearchTextAsync() {
    if (mSearchingTaskFuture != null && !mSearchingTaskFuture.isDone()) {
      mSearchingTaskFuture.cancel(true);
    }
    if (mSearchingRunnable != null) {
      mSearchingRunnable.stop();
      mSearchingRunnable = null;
    }
  }

  /**
   * Any stored result for the book counts, because the last display order is the row count minus
   * one.
   */
  public boolean hasLastSearchResults(long bookId) {
    int lastDisplayOrder = getLastSearchResultDisplayOrderOnBook(bookId);
    return lastDisplayOrder >= 0;
  }
  
  /**
   * The sort order carries LIMIT 1, so only the row with the lowest display_order is read, and its
   * query column is returned; null when the book has no stored results.
   */
  public String getLastSearchQuery(long bookId) {
    String lastSearchQuery = null;
    if (hasLastSearchResults(bookId)) {
      Cursor cursor = getContentResolver().query(
          SearchResultContact.CONTENT_URI,
          SearchResultContact.PROJECTIONS,
          String.format("%s = ?", "_book_id"),
          new String[] {String.valueOf(bookId)},
          String.format("%s.%s ASC LIMIT 1", "search_results", "display_order"));
      if (cursor != null && cursor.getCount() == 1) {
        cursor.moveToFirst();
        lastSearchQuery = DatabaseUtil.optString(cursor, "query");
        cursor.close();
      }
    }
    return lastSearchQuery;
  }
  
  
  /**
   * No sort order is given, so results come back in the provider's default order rather than by
   * display_order.
   */
  public List<SearchResultInfo> getLastSearchResults(long bookId) {
    List<SearchResultInfo> searchResults = new ArrayList<SearchResultInfo>();
    
    Cursor cursor = getContentResolver().query(
        SearchResultContact.CONTENT_URI,
        SearchResultContact.PROJECTIONS,
        String.format("%s = ?", "_book_id"),
        new String[] {String.valueOf(bookId)},
        null);
    if (cursor != null && cursor.getCount() > 0) {
      do {
        searchResults.add(new SearchResultInfo(cursor));
      } while (cursor.moveToNext());
    }
    
    cursor.close();
    
    return searchResults;
  }

  
  /**
   * Appends after the book's existing results: with five stored, the last order is 4 and this one
   * gets 5, and with none it gets 0.
   */
  public long addSearchResult(SearchResultInfo searchResult) {
    if (searchResult.getBookId() <= 0)
      throw new IllegalArgumentException("searchResult.bookId is not set");
    
    int lastSearchResultDisplayOrder = getLastSearchResultDisplayOrderOnBook(searchResult.getBookId());

    if (lastSearchResultDisplayOrder >= 0)
      searchResult.setDisplayOrder(lastSearchResultDisplayOrder + 1);
    else
      searchResult.setDisplayOrder(0);
    
    Uri uri = getContentResolver().insert(
        SearchResultContact.CONTENT_URI,
        searchResult.toContentValues());
    
    return ContentUris.parseId(uri);
  }

  
  /**
   * Removes every stored result for the book, which keeps the count-based display order dense for
   * the next addSearchResult.
   */
  public void clearLastSearchResults(long bookId) {
    getContentResolver().delete(
        SearchResultContact.CONTENT_URI,
        String.format("%s = ?", "_book_id"),
        new String[] { String.valueOf(bookId) });
  }

  
  /**
   * Uses a count(*) projection, so it returns the number of rows without loading them.
   */
  public int getLastSearchResultsCount(long bookId) {
    Cursor countCursor = getContentResolver().query(
        SearchResultContact.CONTENT_URI,
        new String[] { "count(*) AS count" },
        String.format("%s = ?", "_book_id"),
        new String[] { String.valueOf(bookId) },
        null);
    countCursor.moveToFirst();
    int count = countCursor.getInt(0);
    countCursor.close();
    return count;
  }
  
  
  private List<CatalogEntryInfo> getCatalogEntries(long catalogId) {
    List<CatalogEntryInfo> entries = new ArrayList<CatalogEntryInfo>();

    Cursor cursor = getContentResolver().query(
        CatalogEntryContact.CONTENT_URI,
        CatalogEntryContact.PROJECTIONS,
        String.format("%s = ?", "_catalog_id"),
        new String[] {String.valueOf(catalogId)},
        "display_order");
    if (cursor != null && cursor.getCount() > 0) {
      do {
        entries.add(new CatalogEntryInfo(cursor));
      } while (cursor.moveToNext());
    }

    cursor.close();

    return entries;
  }
  
  
  /**
   * Treats display orders as dense from 0, which addBookmark and the renumbering in deleteBookmark
   * keep. Five bookmarks ordered 0 to 4 give 4, and none give -1.
   */
  protected int getLastBookmarkDisplayOrderOnBook(long bookId) {
    Cursor countCursor = getContentResolver().query(
        BookmarkContact.CONTENT_URI,
        new String[] { "count(*) AS count" },
        String.format("%s = ?", "_book_id"),
        new String[] { String.valueOf(bookId) },
        null);
    countCursor.moveToFirst();
    int count = countCursor.getInt(0) - 1;
    countCursor.close();
    return count;
  }
  
  
  /**
   * Same count-minus-one rule for search results, which are only appended or cleared as a whole
   * per book.
   */
  protected int getLastSearchResultDisplayOrderOnBook(long bookId) {
    Cursor countCursor = getContentResolver().query(
        SearchResultContact.CONTENT_URI,
        new String[] { "count(*) AS count" },
        String.format("%s = ?", "_book_id"),
        new String[] { String.valueOf(bookId) },
        null);
    countCursor.moveToFirst();
    int count = countCursor.getInt(0) - 1;
    countCursor.close();
    return count;
  }
  
  // the search XML of a book is cached in the app cache directory
  private boolean hasCacheSearchXml(BookInfo book) {
    // The cache file name comes from FileUtils.SEARCH_XML_FILE_FORMATTED filled with the book id,
    // so each book has one cached XML.
    File searchXmlCacheFile = new File(mContext.getCacheDir(),
       String.format(FileUtils.SEARCH_XML_FILE_FORMATTED, book.getId()));
    
    return searchXmlCacheFile != null && searchXmlCacheFile.exists();
  }
  
  /**
   * The whole response body is read into memory before the cache file is created, so a download
   * that fails while reading leaves no file behind. A non-200 response only logs and writes
   * nothing, while IOExceptions reach the caller.
   */
  public void cacheSearchXml(BookInfo book, String link)
                          throws IOException {
    String TAG = "SEARCHXML";
    URL url = new URL(link);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Both timeouts are in milliseconds: 10 seconds for reads and 15 for connecting.
    connection.setReadTimeout(10000);
    connection.setConnectTimeout(15000);
    try {
      //start the query
      connection.connect();
      //check response for success
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = connection.getInputStream();
        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
        ByteArrayBuffer buffer = new ByteArrayBuffer(4096);

        int value = 0;
        //read a byte from the stream
        while ((value = bufferedStream.read()) != -1) {
          //append the byte just read to internal buffer
          buffer.append((byte) value);
        }
        bufferedStream.close();

        File searchXmlCacheFile = new File(mContext.getCacheDir(),
           String.format(FileUtils.SEARCH_XML_FILE_FORMATTED, book.getId()));
        FileOutputStream fos = new FileOutputStream(searchXmlCacheFile);
        try {
          fos.write(buffer.toByteArray());
          fos.flush();
        } finally {
          fos.close();
        }
      } else {
        Log.d(TAG, "COULDNT REACH SITE");
      }
    } finally {
      connection.disconnect();
    }
  }
  
  // downloads the search XML if it is not cached yet and opens the cached file
  private InputStream getCacheSearchXml(BookInfo book, ProductInfo prod) {
    // Once a book's XML is cached it is reused as is and never downloaded again. Null is returned
    // on an IOException or when the file is still missing, and the caller must close the returned
    // stream.
    try {
      if(!hasCacheSearchXml(book)) {
        cacheSearchXml(book, prod.getFileSearchXML());
      }
      File searchXmlCacheFile = new File(mContext.getCacheDir(),
        String.format(FileUtils.SEARCH_XML_FILE_FORMATTED, book.getId()));
      
      if(searchXmlCacheFile != null && searchXmlCacheFile.exists()) {
        return new FileInputStream(searchXmlCacheFile);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return null;
  }
  
  /**
   * Stoppable is an interface which defines some method to support stop task
   * 
   */
  private interface Stoppable extends Runnable {
    /**
     * Lets the service hold either kind of search runnable and stop it through one reference.
     */
    void stop();
  }
  
}
