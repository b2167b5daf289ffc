/*
 * Drives DocumentViewerActivity under Robolectric with books stored by storeDownloadedBook, and
 * checks the page indicator text, catalog and index navigation, the bookmark dialog, the bookmark
 * manager round trip, e-mail sharing and printing. Each test opens the viewer through open(), then
 * acts through click and tap, which drain the main looper so posted work finishes before the
 * asserts. Small helpers reach the views: viewer for the PDF control, indicator for the page text,
 * abView for the action bar's custom views. As the asserts show, book 0 has four pages and an
 * index, and book 1 has three pages and no index. Printing is observed through the
 * RecordingPrintManager shadow.
 */
package com.fenravio.library.viewer;

import static com.fenravio.library.TestSupport.storeDownloadedBook;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.BookmarkInfo;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.data.util.FileUtils;
import com.fenravio.library.pdfnet.FenraVioPDFViewCtrl;
import com.fenravio.library.ui.activity.CloudPrintActivity;
import com.fenravio.library.ui.activity.bookshelf.DocumentViewerActivity;
import com.fenravio.library.ui.activity.bookshelf.ManageBookmarkActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading a downloaded book in DocumentViewerActivity: pages, catalog, bookmarks, e-mail, print. */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {

    @Test
    public void openingBookShowsPageCountAndCatalogButtonsAndTocTurnsPage() throws Exception {
        BookInfo book = storeDownloadedBook(0);
        DocumentViewerActivity a = open(book);
        // Opening the book clears its newly flag, which is read back through a fresh
        // ProductService rather than from the BookInfo held here.
        assertFalse(new ProductService(a.getContentResolver()).getBook(book.getId()).isNewly());
        assertEquals("1 of 4", indicator(a));
        TextView titleRow = (TextView) a.findViewById(R.id.bookTitleView);
        assertEquals(book.getTitle(), titleRow.getText().toString());
        assertEquals(View.VISIBLE, titleRow.getVisibility());
        // In portrait the title sits in the row under the action bar, and the action bar's own
        // title view is hidden; the landscape test asserts the reverse.
        assertEquals(View.INVISIBLE, abView(a, R.id.ab_title).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.action_catalog).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.action_index).getVisibility());

        click(a.findViewById(R.id.action_catalog));
        ListView toc = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Adapter position 2 is the third catalog entry, "Saws", which points to page 3; clicking
        // that row turns the viewer to page 3.
        View saws = toc.getAdapter().getView(2, null, toc);
        assertEquals("Saws", text(saws, android.R.id.text1));
        assertEquals("Page 3", text(saws, android.R.id.text2));
        toc.performItemClick(saws, 2, 2);
        assertEquals(3, viewer(a).getCurrentPage());
        assertEquals("3 of 4", indicator(a));
        // The index button jumps to the last page, so the indicator reads "4 of 4".
        click(a.findViewById(R.id.action_index));
        assertEquals("4 of 4", indicator(a));

        SeekBar seek = (SeekBar) a.findViewById(R.id.controls_seekbar_pageindicator_seekbar);
        // The page only changes once onStopTrackingTouch commits the dragged progress; here
        // progress 30 in a four-page book lands on page 2.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(2, viewer(a).getCurrentPage());
        assertEquals("2 of 4", indicator(a));

        // The first tap hides the action bar, the bottom container and the title row (GONE), and
        // the second shows them again, so the array order follows that toggle starting from the
        // shown state.
        for (boolean shown : new boolean[] { false, true }) {
            tap(viewer(a));
            int visibility = shown ? View.VISIBLE : View.GONE;
            assertEquals(shown, a.getActionBar().isShowing());
            assertEquals(visibility, a.findViewById(R.id.container_bottom).getVisibility());
            assertEquals(visibility, titleRow.getVisibility());
        }

        // Book 1 has no index, so only the catalog button stays visible.
        DocumentViewerActivity noIndex = open(storeDownloadedBook(1));
        assertEquals("1 of 3", indicator(noIndex));
        assertEquals(View.VISIBLE, noIndex.findViewById(R.id.action_catalog).getVisibility());
        assertEquals(View.GONE, noIndex.findViewById(R.id.action_index).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeIndicatorShowsSpreadsWithFirstAndLastPageAlone() throws Exception {
        DocumentViewerActivity a = open(storeDownloadedBook(0));
        assertEquals(View.VISIBLE, abView(a, R.id.ab_title).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bookTitleView).getVisibility());
        assertEquals("1 of 4", indicator(a));
        // Pages 2 and 3 form one spread and both read "2-3 of 4", while pages 1 and 4 stand alone;
        // expected[page - 2] maps pages 2..4 to indices 0..2.
        String[] expected = { "2-3 of 4", "2-3 of 4", "4 of 4" };
        for (int page = 2; page <= 4; page++) {
            viewer(a).setCurrentPage(page);
            assertEquals(expected[page - 2], indicator(a));
        }

        // dragging to the end of 3 pages goes to the spread of its last page
        DocumentViewerActivity odd = open(storeDownloadedBook(1));
        SeekBar seek = (SeekBar) odd.findViewById(R.id.controls_seekbar_pageindicator_seekbar);
        // Progress 99 in a three-page book goes to page 2, whose spread 2-3 is the last one.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 99, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(2, viewer(odd).getCurrentPage());
        assertEquals("2-3 of 3", indicator(odd));
    }

    @Test
    public void addBookmarkRefusesBlankTitleAndSavesCurrentPageLast() throws Exception {
        BookInfo book = storeDownloadedBook(0);
        PDFDocService docs = new PDFDocService(RuntimeEnvironment.getApplication().getContentResolver());
        // One bookmark exists before the viewer opens, so the new one is expected at index 1,
        // after "Cover".
        docs.addBookmark(bookmark(book, 1, "Cover"));
        DocumentViewerActivity a = open(book);
        viewer(a).setCurrentPage(2);

        click(a.findViewById(R.id.action_add_bookmark));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // A title of only spaces counts as blank: the positive button sets an error on the field,
        // keeps the dialog open and saves nothing, so the count stays 1.
        field.setText("  ");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Please enter a title", field.getError().toString());
        assertTrue(dialog.isShowing());
        assertEquals(1, docs.getAllBookmarks(book.getId()).size());

        field.setText("Tool boxes");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        List<BookmarkInfo> saved = docs.getAllBookmarks(book.getId());
        assertEquals(2, saved.size());
        // The new bookmark takes the current page, 2, set before the dialog opened.
        assertEquals("Tool boxes p2", saved.get(1).getTitle() + " p" + saved.get(1).getPageNo());
    }

    @Test
    public void manageBookmarksPicksPageAndDeletesWithRenumbering() throws Exception {
        BookInfo book = storeDownloadedBook(0);
        Context app = RuntimeEnvironment.getApplication();
        PDFDocService docs = new PDFDocService(app.getContentResolver());
        docs.addBookmark(bookmark(book, 1, "Hammers"));
        docs.addBookmark(bookmark(book, 2, "Tool boxes"));
        docs.addBookmark(bookmark(book, 3, "Saws"));
        // A thumbnail file is saved only for page 3, so the Saws row shows a bitmap and the
        // Hammers row at position 0 yields none.
        FileUtils.saveBitmapToFile(app, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888),
                String.format(FileUtils.THUMBNAIL_FILE_FORMATTED, book.getId(), 3));
        DocumentViewerActivity a = open(book);

        click(a.findViewById(R.id.action_manage_bookmarks));
        // The viewer starts ManageBookmarkActivity for a result, and the test builds that activity
        // itself from the recorded intent.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        ManageBookmarkActivity m = Robolectric.buildActivity(ManageBookmarkActivity.class, started).setup().get();
        ListView list = (ListView) m.findViewById(R.id.list_bookmarks);
        assertEquals(3, list.getCount());
        View saws = row(list, 2);
        assertEquals("Saws", text(saws, R.id.txt_title));
        assertEquals("Page 3", text(saws, R.id.txt_desc));
        assertNotNull(thumb(saws));
        assertNull(thumb(row(list, 0)));
        assertEquals(View.GONE, saws.findViewById(R.id.btn_delete).getVisibility());
        list.performItemClick(saws, 2, 2);
        assertTrue(m.isFinishing());
        // The manager's result is handed back by hand, and the viewer turns to the picked page, 3.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertEquals(3, viewer(a).getCurrentPage());

        // A second manager from the same intent starts outside edit mode, which the next steps
        // enter.
        m = Robolectric.buildActivity(ManageBookmarkActivity.class, started).setup().get();
        list = (ListView) m.findViewById(R.id.list_bookmarks);
        // Action1 enters edit mode: a done button appears and each row's delete button becomes
        // visible.
        click(abView(m, R.id.btn_txt_action1));
        assertNotNull(abView(m, R.id.btn_txt_action_done));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.btn_delete).getVisibility());
        // Deleting Hammers at position 0 leaves two bookmarks whose display orders are renumbered
        // from 0: Tool boxes 0, Saws 1.
        click(row(list, 0).findViewById(R.id.btn_delete));
        List<BookmarkInfo> left = docs.getAllBookmarks(book.getId());
        assertEquals(2, list.getCount());
        assertEquals("Tool boxes 0", left.get(0).getTitle() + " " + left.get(0).getDisplayOrder());
        assertEquals("Saws 1", left.get(1).getTitle() + " " + left.get(1).getDisplayOrder());

        // Two more deletes at position 0 empty the list, which ends edit mode: the done view is
        // removed and action1 is hidden. Closing then finishes with RESULT_CANCELED.
        click(row(list, 0).findViewById(R.id.btn_delete));
        click(row(list, 0).findViewById(R.id.btn_delete));
        assertNull(abView(m, R.id.btn_txt_action_done));
        assertEquals(View.GONE, abView(m, R.id.btn_txt_action1).getVisibility());
        click(abView(m, R.id.btn_action_close));
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
    }

    @Test
    public void emailSendsCurrentPageOrLandscapeSpreadAndDeletesTempFile() throws Exception {
        BookInfo book = storeDownloadedBook(0);
        DocumentViewerActivity a = open(book);
        viewer(a).setCurrentPage(2);
        // In portrait one page is mailed, with a "Page 2" subject.
        assertMailed(a, book.getTitle() + " - Page 2", 1);

        // The "+land" qualifier applies to activities built afterwards, so the reopened viewer
        // shows spreads and mails both pages 2 and 3.
        RuntimeEnvironment.setQualifiers("+land");
        a = open(book);
        viewer(a).setCurrentPage(2);
        assertMailed(a, book.getTitle() + " - Pages 2 & 3", 2);
    }

    /**
     * Shadows PrintManager.print to record the job name and adapter in static fields and returns
     * null as the job. The fields keep the values of the last call across tests.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            adapter = documentAdapter;
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printHandsBookToPrintManagerOrCloudPrintAndToastsFailure() throws Exception {
        BookInfo book = storeDownloadedBook(0);
        DocumentViewerActivity a = open(book);
        click(abView(a, R.id.btn_img_action1));
        assertEquals("PrintJobName", RecordingPrintManager.jobName);
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // Layout is requested with null attributes, signal and extras, and the callback only
        // records the info, whose page count must match the four-page book.
        RecordingPrintManager.adapter.onLayout(null, null, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = info;
            }
        }, null);
        assertEquals(4, laidOut[0].getPageCount());

        // Below API 19 the viewer starts CloudPrintActivity with this intent.
        File pdf = new File(book.getFileUrl());
        // CloudPrintActivity is built from a hand-made intent that carries the file URI, the PDF
        // MIME type and a title extra.
        Intent print = new Intent(a, CloudPrintActivity.class).setDataAndType(Uri.fromFile(pdf), "application/pdf")
                .putExtra("title", book.getTitle());
        CloudPrintActivity cloud = Robolectric.buildActivity(CloudPrintActivity.class, print).setup().get();
        // The activity's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) cloud.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(cloud.getString(R.string.cloud_print_dialog_url), shadowOf(web).getLastLoadedUrl());
        // The page's JavaScript bridge is registered as AndroidPrintDialog; getContent returns the
        // PDF as Base64, which is decoded and compared with the file's bytes.
        Object js = shadowOf(web).getJavascriptInterface("AndroidPrintDialog");
        assertEquals(book.getTitle(), call(js, "getTitle"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()),
                Base64.decode((String) call(js, "getContent"), Base64.DEFAULT));
        // Posting the close message to the bridge finishes the activity.
        call(js, "onPostMessage", "cp-dialog-on-close");
        assertTrue(cloud.isFinishing());

        // Once the book file is deleted, the next print click fails and shows a toast instead.
        assertTrue(pdf.delete());
        click(abView(a, R.id.btn_img_action1));
        assertEquals("Unable to share this document", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks action2, unwraps the share intent from the chooser and checks its subject, its
     * temporary PDF in the external files folder and that PDF's page count, then returns a
     * cancelled result and expects the file to be gone.
     */
    private static void assertMailed(Activity a, String subject, int pages) throws Exception {
        click(abView(a, R.id.btn_img_action2));
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(subject, share.getStringExtra(Intent.EXTRA_SUBJECT));
        File pdf = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(a.getExternalFilesDir(null), pdf.getParentFile());
        // try-with-resources closes the PDFBox document before the file's deletion is checked.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(pages, doc.getNumberOfPages());
        }
        // The temporary PDF is deleted when the chooser's result comes back, even a cancelled one.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(pdf.exists());
    }

    private static DocumentViewerActivity open(BookInfo book) {
        // The activity gets only the book id through createIntent, and setup runs it through
        // create, start and resume.
        Intent intent = DocumentViewerActivity.createIntent(RuntimeEnvironment.getApplication(), book.getId());
        return Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup().get();
    }

    private static FenraVioPDFViewCtrl viewer(Activity a) {
        return (FenraVioPDFViewCtrl) a.findViewById(R.id.pdf_view_ctrl);
    }

    private static String indicator(Activity a) {
        return text(a.findViewById(R.id.seekbar_bottom), R.id.controls_seekbar_pageindicator_pind);
    }

    private static View abView(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    private static void click(View v) {
        v.performClick();
        // Idling the main looper runs whatever the click posted, so the asserts that follow see
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A single tap reaches the tool manager after the double-tap timeout. */
    private static void tap(View v) {
        // Both events share the down time t, and the up event 50 ms later completes the gesture;
        // idling for a second then runs any callbacks delayed within that time.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView inflates a fresh row, so the row reflects the adapter's
        // current data, for example after a delete.
        return list.getAdapter().getView(position, null, list);
    }

    private static Bitmap thumb(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_thumb)).getDrawable()).getBitmap();
    }

    /**
     * Only the book id, page and title are set; the display order is left to the service, which
     * the manage test reads back as 0 and 1.
     */
    private static BookmarkInfo bookmark(BookInfo book, int page, String title) {
        BookmarkInfo b = new BookmarkInfo();
        b.setBookId(book.getId());
        b.setPageNo(page);
        b.setTitle(title);
        return b;
    }

    /** Calls a method of the page's JavaScript interface, an inner class of the activity. */
    private static Object call(Object js, String name, String... args) throws Exception {
        // No arguments select a no-argument method, and any arguments select a single String
        // parameter, so at most one argument can be passed; setAccessible allows the invoke even
        // when the inner class is not public.
        Method m = js.getClass().getMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] { String.class });
        m.setAccessible(true);
        return m.invoke(js, (Object[]) args);
    }
}
