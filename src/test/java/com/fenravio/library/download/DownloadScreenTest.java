/*
 * Drives the download screen through Robolectric against an HTTP server that TestSupport starts
 * over a fresh per-test copy of the catalog folder, then checks the list rows, dialogs,
 * content-provider rows and files each step leaves behind. Most tests reach the screen through
 * openDownload, which goes via the home screen's tile and waits for rows because the list loads
 * off the main thread; row and assertRow idle the main looper first so pending UI work has landed.
 * Two tests park a blocking job on AsyncTask's serial executor so a download stays queued while
 * Cancel or leaving the screen is tried, and they release it in finally. The last tests run the
 * tasks directly, with listen recording each result or error.
 */
package com.fenravio.library.download;

import static com.fenravio.library.TestSupport.storeDownloadedBook;
import static com.fenravio.library.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarerio.android.framework.task.AbstractBaseTask;
import com.drarerio.android.framework.task.TaskCallback;
import com.fenravio.library.R;
import com.fenravio.library.TestSupport;
import com.fenravio.library.data.loader.mock.PatternMatchProductCatalogLoader;
import com.fenravio.library.data.model.BookContact;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.CatalogEntryInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.data.task.DownloadAndInitBookTask;
import com.fenravio.library.data.task.DownloadBookTask;
import com.fenravio.library.data.task.ImportBookCatalogTask;
import com.fenravio.library.data.util.FileUtils;
import com.fenravio.library.ui.activity.DashboardActivity;
import com.fenravio.library.ui.activity.DownloadActivity;
import com.fenravio.library.ui.activity.bookshelf.BookshelfActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The download screen against the catalog server stand-in: list, refresh, download, re-download, errors. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * Display titles as the rows show them; the refresh test looks up TOOLS with " * TEST *"
     * appended once the served timeline changes.
     */
    private static final String TOOLS = "Canada - Example Tools MARCH 2014";
    private static final String WOOD = "Canada - January Wood December 2013";

    /**
     * A new folder per test, so edits to products.json and deleted PDFs in one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown; notACatalogOrNoServerShowsTheErrorAndTheStoredList
     * also stops it mid-test so refresh finds nothing answering.
     */
    private HttpServer server;
    /**
     * The "Catalogs" folder inside the copy; the server is started on its parent, so served paths
     * begin with "Catalogs/", as in the missing.pdf URL used later.
     */
    private File catalog;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads products and books through the application's content resolver, the same store the
     * screen and tasks write to.
     */
    private final ProductService products = new ProductService(app.getContentResolver());

    @Before
    public void setUp() throws Exception {
        catalog = new File(TestSupport.copyCatalog(tmp.newFolder()), "Catalogs");
        server = TestSupport.startCatalogServer(catalog.getParentFile());
    }

    @After
    public void tearDown() {
        TestSupport.stopCatalogServer(server);
    }

    @Test
    public void downloadStoresTheBookAndOpensTheBookshelf() throws Exception {
        // Stored before the download so the test can check the order shift: the new Tools book
        // takes display order 0 and this one ends at 1.
        BookInfo wood = storeDownloadedBook(1);
        DownloadActivity screen = openDownload();
        assertRow(screen, WOOD, true);
        assertRow(screen, TOOLS, false);
        // The description joins the page count and the file size, giving "4 Pages - 2 KB" for this
        // sample.
        assertEquals("4 Pages - 2 KB", ((TextView) row(screen, TOOLS).findViewById(R.id.txt_desc)).getText().toString());
        assertNotNull(((ImageView) row(screen, TOOLS).findViewById(R.id.img_thumb)).getDrawable());

        // tapDownload does not idle, so getLatestDialog still returns the progress dialog the tap
        // opened.
        tapDownload(screen, TOOLS);
        ProgressDialog progress = (ProgressDialog) getLatestDialog();
        assertEquals("Downloading", shadowOf(progress).getTitle().toString());
        assertEquals(TOOLS, shadowOf(progress).getMessage().toString());
        assertEquals("Cancel", progress.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        // Waits until the download task has finished and started the bookshelf; only then is the
        // progress dialog expected to be closed.
        assertBookshelfStarted(screen);
        assertFalse(progress.isShowing());
        assertRow(screen, TOOLS, true);

        ProductInfo tools = product(TOOLS);
        assertTrue(tools.isDownloaded());
        BookInfo book = products.getBookFromProductId(tools.getId());
        assertEquals(0, book.getDisplayOrder());
        assertEquals(1, products.getBook(wood.getId()).getDisplayOrder());
        assertTrue(book.isNewly() && book.isProcessed());
        // The PDF lands in the app's external files folder under the product's PDF file name, and
        // the book's file URL is that absolute path.
        File pdf = new File(app.getExternalFilesDir(null), tools.getFilePDFName());
        assertEquals(pdf.getAbsolutePath(), book.getFileUrl());
        assertSameFile(pdf, "1075.pdf");
        CatalogInfo toc = new PDFDocService(app.getContentResolver()).getCatalogFromBookId(book.getId());
        assertEquals(4, toc.getIndexPageNo());
        CatalogEntryInfo last = toc.getEntries().get(2);
        // Joined into one string so a single assert shows the entry count, the third entry's title
        // and its page number: 3 entries, "Saws" on page 3.
        assertEquals("3 Saws 3", toc.getEntries().size() + " " + last.getTitle() + " " + last.getPageNo());
        // The search text is cached as _xml_search_<bookId>.xml in the cache folder and must match
        // the served sample byte for byte.
        assertSameFile(new File(app.getCacheDir(), "_xml_search_" + book.getId() + ".xml"), "1075Search.xml");
        // One thumbnail per page, pages 1 to 4, named <bookId>_thumb_<page>.jpg.
        for (int page = 1; page <= 4; page++) {
            assertNotNull(FileUtils.getBitmapFromFile(app, book.getId() + "_thumb_" + page + ".jpg"));
        }
    }

    @Test
    public void refreshAddsProductsAndAHashMatchKeepsDownloadedAndRenamesTheBook() throws Exception {
        BookInfo book = storeDownloadedBook(0);
        DownloadActivity screen = openDownload();
        // Captured before the refresh so that keeping the product row, rather than replacing it,
        // can be checked after the served data changes.
        long toolsId = product(TOOLS).getId();

        // same name, country, page count and timeline without the test marker: the same hash
        File json = new File(catalog, "products.json");
        JSONObject served = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        JSONArray list = served.getJSONArray("product");
        list.getJSONObject(0).put("Timeline", "MARCH 2014 * TEST *");
        // A copy of the second product under a new name adds a third entry; its title joins
        // country, name and timeline, so it shows as "Canada - Spring Garden December 2013".
        list.put(new JSONObject(list.getJSONObject(1).toString()).put("Name", "Spring Garden"));
        Files.write(json.toPath(), served.toString().getBytes(StandardCharsets.UTF_8));

        // The refresh control is the first action button in the action bar's custom view.
        View refresh = screen.getActionBar().getCustomView().findViewById(R.id.btn_img_action1);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        ProgressDialog loading = (ProgressDialog) getLatestDialog();
        assertEquals("Loading…", shadowOf(loading).getMessage().toString());
        // Refresh runs in the background, so the test waits for the loading dialog to close before
        // reading the list.
        waitUntil(() -> !loading.isShowing());

        // Two products already served plus the one added gives 3 rows.
        assertEquals(3, list(screen).getAdapter().getCount());
        assertRow(screen, "Canada - Spring Garden December 2013", false);
        assertRow(screen, TOOLS + " * TEST *", true);
        assertEquals(toolsId, product(TOOLS + " * TEST *").getId());
        // The stored book takes on the changed product title through the matched product.
        assertEquals(TOOLS + " * TEST *", products.getBook(book.getId()).getTitle());

        list.getJSONObject(1).remove("Timeline");
        // With Timeline removed, generateHash rejects the product with IllegalArgumentException
        // instead of hashing without it.
        assertThrows(IllegalArgumentException.class, () -> products.generateHash(new ProductInfo(list.getJSONObject(1))));
    }

    @Test
    public void notACatalogOrNoServerShowsTheErrorAndTheStoredList() throws Exception {
        storeDownloadedBook(0);
        // An HTML body where the product list should be cannot be read as a catalog, so loading
        // fails with the connection error and the screen falls back to the one stored product.
        Files.write(new File(catalog, "products.json").toPath(), "<html>Moved</html>".getBytes(StandardCharsets.UTF_8));
        DownloadActivity screen = openDownload();
        assertConnectionError();
        assertEquals(1, list(screen).getAdapter().getCount());
        assertRow(screen, TOOLS, true);

        server.stop(0); // the proxy setting stays: nothing answers there now
        screen.getActionBar().getCustomView().findViewById(R.id.btn_img_action1).performClick();
        Dialog loading = getLatestDialog();
        // The error alert replaces the loading dialog as the latest alert, so waiting for a
        // different latest alert waits for the failure to be reported.
        waitUntil(() -> getLatestAlertDialog() != loading);
        assertFalse(loading.isShowing());
        assertConnectionError();
        assertEquals(1, list(screen).getAdapter().getCount());
    }

    @Test
    public void missingPdfShowsTheErrorAndCreatesNoBook() throws Exception {
        // Deleting the served PDF makes the download fail at the fetch step.
        assertTrue(new File(catalog, "1075.pdf").delete());
        DownloadActivity screen = openDownload();
        tapDownload(screen, TOOLS);
        Dialog progress = getLatestDialog();
        waitUntil(() -> getLatestAlertDialog() != progress);
        assertConnectionError();
        assertFalse(progress.isShowing());
        // After the failure there is no book, the product stays not downloaded and no bookshelf is
        // started.
        assertEquals(0, products.getBooksCount());
        assertFalse(product(TOOLS).isDownloaded());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void reDownloadPutsTheBookOnTopAndCancelDeletesIt() throws Exception {
        BookInfo wood = storeDownloadedBook(1);
        BookInfo tools = storeDownloadedBook(0);
        ContentValues old = new ContentValues();
        old.put("date_added", 1);
        old.put("is_new", false);
        // A null selection updates every book: each gets date_added 1 and is_new false, so the
        // re-download must visibly raise the date and set the new flag again.
        app.getContentResolver().update(BookContact.CONTENT_URI, old, null, null);
        DownloadActivity screen = openDownload();

        tapDownload(screen, WOOD);
        AlertDialog confirm = getLatestAlertDialog();
        // Tapping a row that is already downloaded first asks for confirmation with this message.
        assertEquals(WOOD + " is already downloaded. Download it again?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the started task's main-thread callbacks before the bookshelf is checked.
        idle();
        assertBookshelfStarted(screen);
        BookInfo again = products.getBook(wood.getId());
        assertEquals(0, again.getDisplayOrder());
        assertTrue(again.isNewly());
        try (Cursor c = app.getContentResolver().query(BookContact.CONTENT_URI, null, "_id = " + wood.getId(), null, null)) {
            assertTrue(c.moveToFirst() && c.getLong(c.getColumnIndex("date_added")) > 1);
        }
        assertEquals(1, products.getBook(tools.getId()).getDisplayOrder());
        // Still two books, so a re-download updates the existing Wood book in place and moves it
        // to order 0 while Tools moves to 1.
        assertEquals(2, products.getBooksCount());

        // a task ahead in AsyncTask's serial queue holds the download until Cancel is pressed
        Semaphore hold = new Semaphore(0);
        // With the executor busy, the Tools download queued behind this job cannot start until
        // hold is released.
        AsyncTask.execute(hold::acquireUninterruptibly);
        try {
            tapDownload(screen, TOOLS);
            // Confirms the re-download of Tools.
            getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            ProgressDialog progress = (ProgressDialog) getLatestDialog();
            // Cancel is pressed while the download is still queued.
            progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(progress.isShowing());
        } finally {
            // Released in finally so the serial executor is not left blocked for later tasks if an
            // assert fails.
            hold.release();
        }
        // Cancelling removes the Tools book and its PDF and marks the product not downloaded,
        // while Wood keeps order 0 and no bookshelf starts.
        assertNull(products.getBook(tools.getId()));
        assertFalse(new File(tools.getFileUrl()).exists());
        assertFalse(product(TOOLS).isDownloaded());
        assertEquals(0, products.getBook(wood.getId()).getDisplayOrder());
        assertRow(screen, TOOLS, false);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadIsReportedAndEndsTheTask() throws Exception {
        Method run = DownloadAndInitBookTask.class.getDeclaredMethod("doInBackground",
                DownloadAndInitBookTask.Params[].class);
        // doInBackground is not public, so reflection calls it directly on the test thread without
        // any executor.
        run.setAccessible(true);
        assertTrue(new File(catalog, "1075.pdf").delete());
        DownloadAndInitBookTask task = new DownloadAndInitBookTask(app);
        List<Object> heard = listen(task);
        assertNull(run.invoke(task, (Object) new DownloadAndInitBookTask.Params[] {
                DownloadAndInitBookTask.createParams(TestSupport.sampleProduct(0), false) }));
        // With the PDF gone the call returns null, the listener hears exactly one callback, and
        // the task has cancelled itself without creating a book.
        assertEquals(1, heard.size());
        assertTrue(task.isCancelled());
        assertEquals(0, products.getBooksCount());
    }

    @Test
    public void leavingTheScreenDuringADownloadClosesItsDialogAndCancelStillWorks() throws Exception {
        // Built directly rather than via openDownload so the controller can later pause, stop and
        // destroy it.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity screen = controller.get();
        waitUntil(() -> list(screen).getAdapter() != null && list(screen).getChildCount() > 0);
        Semaphore hold = new Semaphore(0);
        AsyncTask.execute(hold::acquireUninterruptibly);
        try {
            tapDownload(screen, TOOLS);
            ProgressDialog progress = (ProgressDialog) getLatestDialog();
            // Destroying the screen while the download is held must close its progress dialog.
            controller.pause().stop().destroy();
            assertFalse(progress.isShowing());
            // Cancel on the closed dialog's button still runs, and idle lets its callbacks finish
            // with the activity gone.
            progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            idle();
        } finally {
            hold.release();
        }
    }

    @Test
    public void unusedTasksAndAssetLoaderReportToTheirCaller() throws Exception {
        ProductInfo tools = TestSupport.sampleProduct(0);
        BookInfo book = BookInfo.createFrom(tools);
        // Id 7 is set so the imported catalog can be checked to carry the book id it was given.
        book.setId(7);
        // a page number among spaces and line breaks still reads
        File index = new File(catalog, "1075Index.xml");
        String xml = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        Files.write(index.toPath(), xml.replace("<Page>3</Page>", "<Page>\n  3 \n</Page>").getBytes(StandardCharsets.UTF_8));
        ImportBookCatalogTask importer = new ImportBookCatalogTask(app);
        List<Object> imported = listen(importer);
        // Both tasks run asynchronously, so the test waits until their two listeners have heard
        // two callbacks in total.
        importer.execute(ImportBookCatalogTask.createParams(book));
        // Points the download at a missing PDF so DownloadBookTask reports an exception through
        // onTaskError.
        tools.setFilePDF("http://catalogs.example/Catalogs/missing.pdf");
        DownloadBookTask download = new DownloadBookTask(app);
        List<Object> failed = listen(download);
        download.execute(DownloadBookTask.createParams(tools, false));
        waitUntil(() -> imported.size() + failed.size() == 2);
        CatalogInfo toc = (CatalogInfo) imported.get(0);
        // "7 3 3": book id 7, three entries, and the third entry's page read as 3 despite the
        // whitespace around it.
        assertEquals("7 3 3", toc.getBookId() + " " + toc.getEntries().size() + " " + toc.getEntries().get(2).getPageNo());
        assertTrue(failed.get(0) instanceof Exception);

        // loadInBackground is called on the test thread, so the loader's list is read
        // synchronously.
        List<ProductInfo> assetList = new PatternMatchProductCatalogLoader(app).loadInBackground().getData();
        assertEquals(2, assetList.size());
        assertEquals(TOOLS, assetList.get(0).getDisplayTitle());
        assertEquals(2, assetList.get(1).getDisplayOrder());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Object> listen(AbstractBaseTask task) {
        List<Object> heard = new ArrayList<Object>();
        task.setDelegate(new TaskCallback() {
            public void onTaskPreLoad(AbstractBaseTask t) { }
            public void onTaskComplete(Object result) { heard.add(result); }
            public void onTaskError(Exception e) { heard.add(e); }
        });
        return heard;
    }

    private static DownloadActivity openDownload() {
        // Goes through the home screen's download tile and builds the screen from the intent it
        // started, so the screen gets the same intent as in the app.
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        home.findViewById(R.id.btn_download).performClick();
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The list fills asynchronously; waiting for an adapter and at least one child row avoids
        // reading an empty list.
        waitUntil(() -> list(screen).getAdapter() != null && list(screen).getChildCount() > 0);
        return screen;
    }

    private static ListView list(DownloadActivity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private static View row(DownloadActivity screen, String title) {
        // Idles first so pending binding and layout are done, then searches only the child views
        // currently laid out and throws AssertionError if the title is not among them.
        idle();
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.txt_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** No idle: the dialog the tap shows is the latest until the looper runs again. */
    private static void tapDownload(DownloadActivity screen, String title) {
        row(screen, title).findViewById(R.id.img_download).performClick();
    }

    /** Downloaded: the mark and a plain title; otherwise no mark and a bold title. The thumbnail's spinner goes. */
    private static void assertRow(DownloadActivity screen, String title, boolean downloaded) {
        View row = row(screen, title);
        Typeface face = ((TextView) row.findViewById(R.id.txt_title)).getTypeface();
        assertEquals(downloaded, row.findViewById(R.id.list_item_indicator).getVisibility() == View.VISIBLE);
        // A null typeface counts as not bold, so a downloaded row must show a plain or default
        // title.
        assertEquals(!downloaded, face != null && (face.getStyle() & Typeface.BOLD) != 0);
        // Thumbnails load asynchronously; the row is only complete once its spinner is gone.
        waitUntil(() -> row.findViewById(R.id.progress_thumb).getVisibility() == View.GONE);
    }

    private static void assertBookshelfStarted(DownloadActivity screen) {
        // Peeks so the wait does not use up the started intent, then getNextStartedActivity takes
        // it, so a later assertNull shows nothing else was started.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(BookshelfActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertConnectionError() {
        // Both title and message are read from the latest alert dialog, which must still be
        // showing.
        AlertDialog error = getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Connection error", shadowOf(error).getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection_msg),
                shadowOf(error).getMessage().toString());
    }

    private void assertSameFile(File file, String sample) throws Exception {
        // Files.mismatch returns -1 only when both files have the same bytes, so any difference
        // from the catalog sample fails here.
        assertEquals(-1, Files.mismatch(file.toPath(), new File(catalog, sample).toPath()));
    }

    private ProductInfo product(String title) {
        // Linear scan by display title; AssertionError if no stored product has it.
        for (ProductInfo p : products.getProducts()) {
            if (p.getDisplayTitle().equals(title)) {
                return p;
            }
        }
        throw new AssertionError("no product " + title);
    }

    private static void idle() {
        // Runs every task queued on the main looper now, including callbacks posted by finished
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
