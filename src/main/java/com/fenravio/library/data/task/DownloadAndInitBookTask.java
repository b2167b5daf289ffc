/*
 * Downloads a book's PDF, records it through ProductService, fetches and stores its catalog index,
 * and caches per-page thumbnails, all in one background run. doInBackground runs these steps in
 * order. A failing step sets mExceptionIsOnPart and the base-class exception instead of throwing.
 * verifyEndTaskWithException, called between steps, then passes the error to the delegate and
 * cancels, so the next isCancelled check ends the run with null. publishProgressWithPart scales
 * each step's progress into one 0–100 figure, which onProgressUpdate forwards to a
 * ProgressTaskCallback delegate.
 */
package com.fenravio.library.data.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.fenravio.library.data.model.EmptyBookInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.parser.FenraVioCatalogXmlParser;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.data.util.FileUtils;
import com.drarerio.android.framework.task.AbstractBaseTask;
import com.drarerio.android.framework.task.ProgressTaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class DownloadAndInitBookTask extends AbstractBaseTask<DownloadAndInitBookTask.Params,
        Integer, BookInfo> {
    private static final String LOG_TAG = DownloadAndInitBookTask.class.getSimpleName();

    /**
     * Names the step where a failure happened; None means no step has failed, which
     * verifyEndTaskWithException reads to decide whether to stop the run.
     */
    public enum TaskPart {None, Part1Download, Part2Init, Part3ThumbnailCache}

    /**
     * Formatted with the number taken from the product's JPG file name to give the thumbnail XML
     * URL.
     */
    private final String THUMBNAIL_URL_FORMATTED = "http://books.example/Catalogs/%dThumbnails.xml";
    private final int BUFFER_SIZE = 4096;
    /**
     * Shares of the overall 0–100 progress given to each step; they sum to one, so download covers
     * 0–85, init 85–90 and thumbnails 90–100.
     */
    private final float TASK_PART1_WEIGHT = 0.85F;
    private final float TASK_PART2_WEIGHT = 0.05F;
    private final float TASK_PART3_WEIGHT = 0.1F;
    private final Context mContext;
    private ProductInfo mProductInfo;
    /**
     * Set by whichever step fails and checked after each step; stays None while the steps succeed.
     */
    private TaskPart mExceptionIsOnPart;
    private PDFDocService mDocService;
    private ProductService mProdService;

    /**
     * Both services are built on the context's content resolver; the context also supplies the
     * download directory and the thumbnail files.
     */
    public DownloadAndInitBookTask(Context context) {
        mContext = context;
        mExceptionIsOnPart = TaskPart.None;
        mDocService = new PDFDocService(mContext.getContentResolver());
        mDocService.setContext(context);
        mProdService = new ProductService(mContext.getContentResolver());
    }

    public Context getContext() {
        return mContext;
    }

    public void setProductInfo(ProductInfo productInfo) {
        mProductInfo = productInfo;
    }

    public ProductInfo getProductInfo() {
        return mProductInfo;
    }

    public TaskPart getExceptionIsOnPart() {
        return mExceptionIsOnPart;
    }

    @Override
    protected BookInfo doInBackground(Params... args) {
        BookInfo book;

        // 1. download book
        book = downloadBook(args[0]);
        verifyEndTaskWithException();
        // A failed or cancelled download leaves no book to init.
        if (isCancelled()) {
            return null;
        }

        // 2. init book after downloaded
        if (book instanceof EmptyBookInfo) {
            // re-download book
            book = mProdService.getBookFromProductId(book.getProductId());
            book.setNewly(true);
            mProdService.updateBook(book, true);
            mProdService.setDisplayOrderToTop(book);
        } else {
            // A first download inserts the book, marks its product downloaded and reloads it by
            // the new ID, so initBook and the thumbnail step get the stored record and its ID.
            long bookId = mProdService.createBook(book);
            mProdService.markProductAsDownloaded(bookId, true);
            book = mProdService.getBook(bookId);
        }

        initBook(book);
        // A failure here is only printed and does not set mExceptionIsOnPart, so the run goes on
        // to the thumbnails.
        try {
            mDocService.cacheSearchXml(book, args[0].productInfo.getFileSearchXML());
        } catch (IOException e) {
            e.printStackTrace();
        }

        verifyEndTaskWithException();
        if (isCancelled()) {
            return null;
        }

        // 3. download thumbnail xml
        downloadThumbnailCache(book, args[0].productInfo);
        // Nothing is checked after this, so the book is returned even when this call has just
        // cancelled the task.
        verifyEndTaskWithException();

        return book;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Forwards only the first value, and only when the delegate implements
        // ProgressTaskCallback.
        if (mDelegate instanceof ProgressTaskCallback) {
            ((ProgressTaskCallback) mDelegate).onProgress(progress[0]);
        }
    }

    private void publishProgressWithPart(TaskPart task, Integer... progress) {
        // Earlier steps count in full, the current one is scaled by its weight, and += on an int
        // truncates the float. Example: download at 50 gives 42.5, published as 42; init at 50
        // gives 85 + 2.5, published as 87.
        int overall = 0;
        if (task == TaskPart.Part1Download) {
            overall += progress[0] * TASK_PART1_WEIGHT;
        } else if (task == TaskPart.Part2Init) {
            overall += TASK_PART1_WEIGHT * 100;
            overall += progress[0] * TASK_PART2_WEIGHT;
        } else if (task == TaskPart.Part3ThumbnailCache) {
            overall += TASK_PART1_WEIGHT * 100;
            overall += TASK_PART2_WEIGHT * 100;
            overall += progress[0] * TASK_PART3_WEIGHT;
        }
        publishProgress(overall);
    }

    /**
     * Returns a BookInfo for the saved file, an EmptyBookInfo on a re-download, or null on failure
     * or cancellation; failures mark Part1Download.
     */
    private BookInfo downloadBook(Params args) {
        BookInfo book = null;

        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            ProductInfo productInfo = args.productInfo;
            URL url = new URL(String.format("%s?dt=a", productInfo.getFilePDF()));
            connection = (HttpURLConnection) url.openConnection();
            final int MILLISECONDS_PER_SECOND = 1000;
            final int READ_TIMEOUT = 10000;
            // 10 s read and 15 s connect timeouts; a timeout surfaces as an exception caught
            // below.
            connection.setReadTimeout(READ_TIMEOUT);
            final int CONNECT_TIMEOUT = 15 * MILLISECONDS_PER_SECOND;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Exception ex = new Exception(String.format("HTTP Response status is %d",
                        connection.getResponseCode()));
                mExceptionIsOnPart = TaskPart.Part1Download;
                setException(ex);
                return book;
            }

            // This is -1 when the server sends no length, and then no download progress is
            // published.
            int fileLength = connection.getContentLength();
            String filePDF = productInfo.getFilePDFName();

            input = connection.getInputStream();
            // If the PDF name resolves outside that directory, the IOException is caught below as
            // a download failure.
            File outputFile = resolveInsideDir(mContext.getExternalFilesDir(null), filePDF);
            output = new FileOutputStream(outputFile);

            byte[] data = new byte[BUFFER_SIZE];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                // check if task cancelled
                if (isCancelled()) {
                    // Returning null here leaves what was written so far on disk; the finally
                    // block still runs after this return.
                    input.close();
                    output.flush();
                    output.close();
                    return book;
                }

                total += count;

                // publishing the progress....
                if (fileLength > 0) {
                    // Example: 2048 of 8192 bytes gives 25, which becomes 21 overall.
                    publishProgressWithPart(TaskPart.Part1Download, (int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

            if (!args.isReDownload) {
                book = BookInfo.createFrom(productInfo);
                book.setFileUrl(outputFile.getAbsolutePath());
            } else {
                // re-download, only need product ID
                book = new EmptyBookInfo();
                book.setProductId(productInfo.getId());
            }
        } catch (Exception ex) {
            mExceptionIsOnPart = TaskPart.Part1Download;
            setException(ex);
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return book;
    }

    /**
     * Fetches the book's index XML, parses it into a CatalogInfo tied to the book's ID and stores
     * it with its entries, reporting 10, 50 and 100 within the init step; any failure marks
     * Part2Init.
     */
    private void initBook(BookInfo book) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(book.getIndexXmlUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            publishProgressWithPart(TaskPart.Part2Init, 10);

            // expect HTTP 200 OK, so we don't mistaken error report
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Exception ex = new Exception(String.format("HTTP Response status is %d",
                        connection.getResponseCode()));
                mExceptionIsOnPart = TaskPart.Part2Init;
                setException(ex);
                return;
            }

            FenraVioCatalogXmlParser indexParser = new FenraVioCatalogXmlParser();
            CatalogInfo catalog = indexParser.parse(connection.getInputStream());
            publishProgressWithPart(TaskPart.Part2Init, 50);

            // The catalog needs the stored book's ID, which is why doInBackground reloads the book
            // before calling this.
            catalog.setBookId(book.getId());
            mDocService.createCatalogWithEntries(catalog);
            publishProgressWithPart(TaskPart.Part2Init, 100);
        } catch (Exception ex) {
            mExceptionIsOnPart = TaskPart.Part2Init;
            setException(ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the product's thumbnail XML, writes each Page element's Base64 image as a bitmap
     * file named from the book ID and page number, then marks the book processed.
     */
    private void downloadThumbnailCache(BookInfo book, ProductInfo prod) {
        int prodServerId = -1;
        // The first run of digits in the JPG file name goes into the thumbnail URL; a name whose
        // first digits are 123 gives 123Thumbnails.xml. With no digits the step is skipped and
        // reported complete.
        Pattern p = Pattern.compile("\\d+"); // the regex to search
        Matcher m = p.matcher(prod.getFileJPG()); // get a matcher object
        if (m.find()) {
            prodServerId = Integer.valueOf(m.group());
        }

        if (prodServerId == -1) {
            publishProgressWithPart(TaskPart.Part3ThumbnailCache, 100);
        } else {
            // The progress per page, taking a count of zero as one. Example: 40 pages gives 2.5,
            // so page 40 reports 100.
            float unit = 100F / Math.max(prod.getPageCount(), 1);

            HttpURLConnection connection = null;
            try {
                URL url = new URL(String.format(THUMBNAIL_URL_FORMATTED, prodServerId));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistaken error report
                int responseCode = connection.getResponseCode();
                // A missing thumbnail file is not an error: progress is completed but the book is
                // not marked processed.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // publish success anyway
                    publishProgressWithPart(TaskPart.Part3ThumbnailCache, 100);
                    return;
                } else if (responseCode != HttpURLConnection.HTTP_OK) {
                    Exception ex = new Exception(String.format("HTTP Response status is %d",
                            connection.getResponseCode()));
                    mExceptionIsOnPart = TaskPart.Part3ThumbnailCache;
                    setException(ex);
                    return;
                }

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(connection.getInputStream(), null);

                int eventType = parser.getEventType();
                String tag, base64String = null;
                int pageNo = -1;
                // Each Page start tag gives the page number from its first attribute; text events
                // overwrite base64String, so at the Page end tag the last text read inside the
                // page is decoded.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tag = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tag.equals("Page")) {
                                pageNo = Integer.parseInt(parser.getAttributeValue(0));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (tag.equals("Page")) {
                                byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                // Progress uses the page number, not a count of pages seen: with
                                // 40 pages, page 10 reports 25, which is 92 overall.
                                FileUtils.saveBitmapToFile(mContext, bmp, String.format(FileUtils.THUMBNAIL_FILE_FORMATTED,
                                        book.getId(), pageNo));
                                // publish progress
                                publishProgressWithPart(TaskPart.Part3ThumbnailCache, (int) (unit * pageNo));
                            }
                            break;
                        case XmlPullParser.TEXT:
                            base64String = parser.getText();
                            break;
                    }

                    eventType = parser.next();
                }

                // Reached only when the whole document was read without an exception.
                mProdService.markBookAsProcessed(book.getId(), true);
            } catch (IOException ex) {
                // I/O failures are logged and the step reported complete, without marking the book
                // processed or setting an error.
                Log.e(LOG_TAG, ex.getMessage(), ex);
                publishProgressWithPart(TaskPart.Part3ThumbnailCache, 100);
            } catch (Exception ex) {
                // Other failures, such as an XML parse error or a non-numeric page attribute, mark
                // Part3ThumbnailCache and stop the run.
                mExceptionIsOnPart = TaskPart.Part3ThumbnailCache;
                setException(ex);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Throws IOException when the canonical path of name leaves baseDir, as with "../x.pdf". The
     * trailing separator on the prefix keeps a sibling directory sharing the same leading name
     * from matching. A null baseDir is checked against the working directory.
     */
    private static File resolveInsideDir(File baseDir, String name) throws IOException {
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(baseDir, name);
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Cancelling after a reported error stops later steps: doInBackground returns once the task is
     * cancelled.
     */
    private void verifyEndTaskWithException() {
        if (mExceptionIsOnPart != TaskPart.None) {
            mDelegate.onTaskError(mException);
            cancel(true);
        }
    }

    /**
     * Builds the single argument that doInBackground reads as args[0]; isReDownload makes the
     * download step return an EmptyBookInfo.
     */
    public static Params createParams(ProductInfo pInfo, boolean isReDownload) {
        Params params = new Params();
        params.productInfo = pInfo;
        params.isReDownload = isReDownload;
        return params;
    }

    public static class Params {
        protected ProductInfo productInfo;
        protected boolean isReDownload;
    }
}
