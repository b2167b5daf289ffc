/*
 * Tests the in-book search screen with Robolectric over a book stored before each test: opening
 * search from the viewer, running queries, the result rows and the text kept around each hit,
 * stored results and last query, and the viewer jumping to a chosen result with highlights.
 * Queries go through the SearchView; because searching is asynchronous, query blanks the summary
 * and waits until it is filled again. The result the search screen sets on finishing is handed to
 * the viewer by hand through receiveResult, and the viewer is then idled so it acts on it.
 */
package com.fenravio.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.TestSupport;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.SearchResultInfo;
import com.fenravio.library.ui.activity.bookshelf.DocumentViewerActivity;
import com.fenravio.library.ui.activity.bookshelf.SearchDocumentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pdftron.PDF.Highlights;
import pdftron.PDF.PDFViewCtrl;

@RunWith(RobolectricTestRunner.class)
public class SearchDocumentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A fresh downloaded book from TestSupport for each test.
     */
    private BookInfo book;

    @Before
    public void storeBook() throws Exception {
        book = TestSupport.storeDownloadedBook(0);
    }

    @Test
    public void searchAWordAndOpenAResultOnItsPageWithHighlights() throws Exception {
        File thumbs = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        thumbs.mkdirs();
        // Only page 2 gets a thumbnail, so the page 2 row shows an image and the page 1 row shows
        // none.
        Files.copy(new File(TestSupport.CATALOG, "Catalogs/1075.jpg").toPath(),
                new File(thumbs, book.getId() + "_thumb_2.jpg").toPath());
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class,
                DocumentViewerActivity.createIntent(app, book.getId())).setup().get();
        viewer.findViewById(R.id.action_search).performClick();
        // The viewer starts search for a result, which the test later passes back by hand.
        IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(SearchDocumentActivity.class.getName(), started.intent.getComponent().getClassName());

        SearchDocumentActivity search = search(started.intent, "hammer");
        // The progress line has reached the last of the book's 4 pages once the summary appears.
        assertEquals("Searching page 4 of 4", text(search.findViewById(R.id.txt_search_progress)));
        assertEquals("3 results", summary(search));
        ListView list = search.findViewById(R.id.list_search_result);
        // Position 1 of the adapter is the hit on page 2; getView builds the row directly instead
        // of reading laid-out children.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Page 2", text(row.findViewById(R.id.txt_title)));
        Spanned desc = (Spanned) ((TextView) row.findViewById(R.id.txt_desc)).getText();
        assertEquals("hammer Wrench", desc.toString());
        // The description is Spanned and its first StyleSpan covers exactly the query word.
        StyleSpan bold = desc.getSpans(0, desc.length(), StyleSpan.class)[0];
        assertEquals("hammer", desc.subSequence(desc.getSpanStart(bold), desc.getSpanEnd(bold)).toString());
        assertNotNull(((ImageView) row.findViewById(R.id.img_thumb)).getDrawable());
        // the row reused for page 1, which has no thumbnail, shows none
        assertNull(((ImageView) list.getAdapter().getView(0, row, list).findViewById(R.id.img_thumb)).getDrawable());

        // Choosing a result finishes the search screen and writes the recent search file for this
        // book.
        list.performItemClick(row, 1, 1);
        TestSupport.waitUntil(search::isFinishing);
        assertTrue(new File(app.getExternalFilesDir(null), "_recent_search_" + book.getId() + ".xml").exists());
        // Passes the search screen's result code and intent back to the viewer, and idling then
        // lets it act on them.
        shadowOf(viewer).receiveResult(started.intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        PDFViewCtrl pdf = viewer.findViewById(R.id.pdf_view_ctrl);
        assertEquals(2, pdf.getCurrentPage());
        Highlights hls = pdf.getSearchHighlightSelection();
        // Iterating the highlights yields a single entry, on page 2, with at least one quad.
        hls.begin(null);
        assertTrue(hls.hasNext());
        assertEquals(2, hls.getCurrentPageNumber());
        assertTrue(hls.getCurrentQuads().length > 0);
        hls.next();
        assertFalse(hls.hasNext());

        // opening search again hands back the last query and the list position
        viewer.findViewById(R.id.action_search).performClick();
        Intent again = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals("hammer", again.getStringExtra("key_last_query"));
        // The viewer passes back a selection index of 0 for the result chosen above.
        assertEquals(0, again.getIntExtra("key_selection_index", -1));
    }

    @Test
    public void anXInTheQueryFindsXAndCyrillicKWithTextAroundTheHit() throws Exception {
        String p1 = "Box of nails, screws and bolts for every job in the workshop";
        String p2 = "Steel tool chest and a sturdy boК with two trays, a lid and a lock for the garage wall";
        // Writes its own search text for the book, so the hits and their surrounding text are
        // known: "Box" opens page 1 and "boК" sits inside page 2.
        Files.write(new File(app.getCacheDir(), "_xml_search_" + book.getId() + ".xml").toPath(),
                ("<Search><Page number=\"1\">" + p1 + "</Page><Page number=\"2\">" + p2 + "</Page></Search>")
                        .getBytes(StandardCharsets.UTF_8));

        SearchDocumentActivity search = search(SearchDocumentActivity.createIntent(app, book.getId()), "box");
        ListView list = search.findViewById(R.id.list_search_result);
        assertEquals("2 results", summary(search));
        // at the start: the hit and 40 more; further in: 20 before, the hit and 40 after
        assertResult(list, 0, 1, "Box of nails, screws and bolts for every jo");
        // On page 2, " chest and a sturdy " is the 20 characters before "boК", followed by the 40
        // after it.
        assertResult(list, 1, 2, " chest and a sturdy boК with two trays, a lid and a lock for th");
    }

    @Test
    public void storedResultsComeBackWhenSearchOpensAgain() {
        SearchDocumentActivity first = search(SearchDocumentActivity.createIntent(app, book.getId()), "box");
        // a second query with as many hits replaces the stored results
        query(first, "drill");
        first.finish();

        // A new search screen for the same book shows the last query "drill" and its one result,
        // on page 3.
        SearchDocumentActivity again = Robolectric.buildActivity(SearchDocumentActivity.class,
                SearchDocumentActivity.createIntent(app, book.getId())).setup().get();
        assertEquals("drill", ((SearchView) again.findViewById(R.id.searchview)).getQuery().toString());
        assertEquals("1 results", summary(again));
        assertResult(again.findViewById(R.id.list_search_result), 0, 3, "Drill");
    }

    @Test
    public void aQueryWithNoHitShowsNoResultsAndBackReturnsIt() {
        SearchDocumentActivity search = search(SearchDocumentActivity.createIntent(app, book.getId()), "chisel");
        assertEquals("0 results", summary(search));
        ListView list = search.findViewById(R.id.list_search_result);
        // Footer views are subtracted so the count covers result rows only.
        assertEquals(0, list.getCount() - list.getFooterViewsCount());

        search.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        // Back gives RESULT_CANCELED but still returns the last query in the result intent.
        assertEquals("chisel", shadowOf(search).getResultIntent().getStringExtra("key_last_query"));
    }

    /** Opens the search screen, submits the query and waits for the summary. */
    private static SearchDocumentActivity search(Intent intent, String query) {
        SearchDocumentActivity search = Robolectric.buildActivity(SearchDocumentActivity.class, intent)
                .setup().get();
        query(search, query);
        return search;
    }

    /** Submits the query on the open search screen and waits for the summary. */
    private static void query(SearchDocumentActivity search, String query) {
        TextView summary = search.findViewById(R.id.txt_search_summary);
        // Blanking the summary first stops the wait from passing on the summary of an earlier
        // query.
        summary.setText("");
        ((SearchView) search.findViewById(R.id.searchview)).setQuery(query, true);
        // setQuery with submit true sends the query; the wait ends once the search has written its
        // summary.
        TestSupport.waitUntil(() -> summary.length() > 0);
    }

    private static String summary(Activity search) {
        // The final results container must be shown, so the summary read is the finished one.
        assertTrue(search.findViewById(R.id.container_search_result_final).isShown());
        return text(search.findViewById(R.id.txt_search_summary));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void assertResult(ListView list, int position, int page, String ambient) {
        // Reads the adapter's item rather than the row view, and checks its page number and its
        // text around the hit.
        SearchResultInfo info = (SearchResultInfo) list.getAdapter().getItem(position);
        assertEquals(page, info.getPageNo());
        assertEquals(ambient, info.getAmbientString());
    }
}
