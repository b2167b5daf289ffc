/*
 * Drives the bookshelf screens under Robolectric against books stored straight into the app's
 * data, with the catalog server started before each test and stopped after it. Buttons are pressed
 * through click or tapRow, which run the main looper so posted work is done before the assertions
 * read rows on screen and stored books. A book stored later sits above those stored earlier.
 */
package com.fenravio.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.TestSupport;
import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.service.ProductService;
import com.fenravio.library.ui.activity.DashboardActivity;
import com.fenravio.library.ui.activity.DownloadActivity;
import com.fenravio.library.ui.activity.bookshelf.BookshelfActivity;
import com.fenravio.library.ui.activity.bookshelf.DocumentViewerActivity;
import com.fenravio.library.ui.activity.bookshelf.ManageBookshelfActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The bookshelf, opening a book from it, and sorting and deleting books on Manage Bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ProductService prod = new ProductService(app.getContentResolver());
    private HttpServer server; // serves the thumbnails

    @Before
    public void startServer() throws Exception {
        // Also points the JVM's HTTP proxy at the server, so the app's thumbnail requests reach
        // the sample catalog.
        server = TestSupport.startCatalogServer(TestSupport.CATALOG);
    }

    @After
    public void stopServer() {
        // Clears the proxy properties as well, so the next test sends no requests to this closed
        // port.
        TestSupport.stopCatalogServer(server);
    }

    @Test
    public void shelfShowsBooksInOrderAndATapOpensTheViewer() throws Exception {
        BookInfo tools = TestSupport.storeDownloadedBook(0);
        BookInfo wood = TestSupport.storeDownloadedBook(1); // on top
        // Re-read after the second book was stored, so the update starts from the stored row;
        // clearing the new flag leaves the tag only on the top book, as checked below.
        tools = prod.getBook(tools.getId());
        tools.setNewly(false);
        prod.updateBook(tools);

        Activity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        click(home.findViewById(R.id.btn_book_shelf));
        // Built from the intent the Bookshelf tile started, so the shelf gets what the dashboard
        // passes.
        Activity shelf = Robolectric.buildActivity(BookshelfActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        List<View> items = shelfItems(shelf);
        assertEquals(2, items.size());
        assertTrue(((TableLayout) shelf.findViewById(R.id.tbl_layout)).getChildCount() > 1); // empty shelves fill the screen
        // Thumbnails load in the background from the server, so the test waits until every book's
        // progress view is gone.
        TestSupport.waitUntil(() -> items.stream().allMatch(
                i -> i.findViewById(R.id.progress_thumb).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, items.get(0).findViewById(R.id.img_tag).getVisibility());
        assertEquals(View.GONE, items.get(1).findViewById(R.id.img_tag).getVisibility());

        // Tapping opens the viewer in shelf order, newest book first.
        assertEquals(Arrays.asList(wood.getId(), tools.getId()), openedBooks(shelf));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // loading

        View edit = ab(shelf, R.id.btn_txt_action1);
        assertEquals(View.VISIBLE, edit.getVisibility());
        click(edit);
        Activity manage = Robolectric.buildActivity(ManageBookshelfActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Canada - January Wood December 2013",
                "Canada - Example Tools MARCH 2014"), texts(manage, R.id.txt_title));
        assertEquals(Arrays.asList("3 Pages - 2 KB", "4 Pages - 2 KB"), texts(manage, R.id.txt_desc));
    }

    @Test
    public void rotationLaysTheShelfOutForTheNewWidthAndKeepsEdit() throws Exception {
        storeBooks("C", "B", "A");
        ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class).setup();
        assertEquals(2, booksInFirstRow(shelf.get())); // 320 dp wide
        // Landscape qualifiers plus the new configuration make the shelf lay itself out again, and
        // idling runs the posted layout. With four columns all three books fit in the first row,
        // where portrait held two of them.
        RuntimeEnvironment.setQualifiers("+land");
        shelf.configurationChange(app.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, booksInFirstRow(shelf.get())); // 470 dp wide: 4 columns
        click(ab(shelf.get(), R.id.btn_txt_action1));
        assertEquals(ManageBookshelfActivity.class.getName(),
                shadowOf(shelf.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortSwapsNeighboursButNotPastTheEnds() throws Exception {
        // C, B and A are stored each on top, so b and the list are A, B, C.
        List<BookInfo> b = storeBooks("C", "B", "A");
        // The shelf is built first so it can be paused and resumed once sorting is done.
        ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class).setup();
        Activity manage = Robolectric.buildActivity(ManageBookshelfActivity.class).setup().get();
        click(ab(manage, R.id.btn_txt_action1)); // Sort
        // In Sort mode the first row has no up arrow and the last has no down arrow, so no book
        // can move past either end.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.VISIBLE), visibility(manage, R.id.btn_action_up));
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), visibility(manage, R.id.btn_action_down));

        // Down on row 0 gives B, A, C; up on row 2 then gives B, C, A.
        click(row(manage, 0).findViewById(R.id.btn_action_down));
        click(row(manage, 2).findViewById(R.id.btn_action_up));
        assertEquals(titles("B", "C", "A"), texts(manage, R.id.txt_title));
        // Orders are zero-based places: A is now at 2, B at 0 and C at 1.
        assertEquals(Arrays.asList(2, 0, 1), orders(b));

        click(ab(manage, R.id.btn_txt_action_done));
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), visibility(manage, R.id.btn_action_up));
        shelf.pause().resume(); // the shelf is laid out again, not stacked
        assertEquals(1, ((ViewGroup) ((ViewGroup) shelf.get().findViewById(android.R.id.content)).getChildAt(0))
                .getChildCount());
        // After resume the shelf opens B, C, A, the sorted order.
        assertEquals(Arrays.asList(b.get(1).getId(), b.get(2).getId(), b.get(0).getId()), openedBooks(shelf.get()));
    }

    @Test
    public void deleteRemovesCheckedBooksTheirFilesAndCompactsTheOrder() throws Exception {
        // b is A, B, C, D, the order of the rows below.
        List<BookInfo> b = storeBooks("D", "C", "B", "A");
        Activity manage = Robolectric.buildActivity(ManageBookshelfActivity.class).setup().get();
        ListView list = list(manage);
        click(ab(manage, R.id.btn_txt_action2)); // Delete
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
                visibility(manage, R.id.chk_selected));
        // A is checked by tapping its row and C by its checkbox; D is tapped twice and ends
        // unchecked, so only A and C are deleted.
        tapRow(list, 0);
        click(row(manage, 2).findViewById(R.id.chk_selected));
        tapRow(list, 3);
        tapRow(list, 3); // a second tap unchecks
        click(ab(manage, R.id.btn_action_delete));

        assertEquals(titles("B", "D"), texts(manage, R.id.txt_title));
        // Deleting leaves Delete mode, so the checkboxes are hidden.
        assertEquals(Arrays.asList(View.GONE, View.GONE), visibility(manage, R.id.chk_selected));
        // Deleted books read as null, and the two left are renumbered 0 and 1 with no gap.
        assertEquals(Arrays.asList(null, 0, null, 1), orders(b));
        for (int i = 0; i < 4; i++) {
            // Odd indexes are B and D, the kept books; only they keep their PDFs and stay marked
            // downloaded.
            boolean kept = i % 2 == 1;
            assertEquals(kept, new File(b.get(i).getFileUrl()).exists());
            assertEquals(kept, prod.getProduct(b.get(i).getProductId()).isDownloaded());
        }
        assertFalse(manage.isFinishing());
    }

    @Test
    public void deleteWarnsWhenNothingIsCheckedCancelsAndClosesWhenTheShelfEmpties() throws Exception {
        TestSupport.storeDownloadedBook(0);
        TestSupport.storeDownloadedBook(1);
        Activity manage = Robolectric.buildActivity(ManageBookshelfActivity.class).setup().get();
        ListView list = list(manage);
        click(ab(manage, R.id.btn_txt_action2));
        // With nothing checked, Delete only shows a warning and stays in Delete mode.
        click(ab(manage, R.id.btn_action_delete));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("No item selected", shadowOf(warning).getMessage().toString());
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), visibility(manage, R.id.chk_selected));
        click(ab(manage, R.id.btn_txt_action_cancel));
        assertEquals(Arrays.asList(View.GONE, View.GONE), visibility(manage, R.id.chk_selected));

        click(ab(manage, R.id.btn_txt_action2));
        tapRow(list, 0);
        tapRow(list, 1);
        // With both books checked and deleted the shelf is empty, and Manage Bookshelf finishes.
        click(ab(manage, R.id.btn_action_delete));
        assertTrue(manage.isFinishing());

        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ListView products = (ListView) download.findViewById(android.R.id.list);
        // The Download screen loads its product list and thumbnails in the background; once both
        // rows are shown, neither shows its list_item_indicator after the books were deleted.
        TestSupport.waitUntil(() -> products.getChildCount() == 2
                && column(products, R.id.progress_thumb, View::getVisibility).equals(Arrays.asList(View.GONE, View.GONE)));
        assertEquals(Arrays.asList(View.GONE, View.GONE), column(products, R.id.list_item_indicator, View::getVisibility));
    }

    /** Stores books named as given as downloaded, each on top of the shelf; returns them in shelf order. */
    private List<BookInfo> storeBooks(String... names) throws Exception {
        for (String name : names) {
            // Each book is a copy of sample product 0 under a new name, stored as a new product.
            ProductInfo p = TestSupport.sampleProduct(0);
            p.setName(name);
            p.setId(prod.createProduct(p, true));
            BookInfo book = BookInfo.createFrom(p);
            File pdf = new File(app.getExternalFilesDir(null), p.getFilePDFName());
            // createNewFile returns false when the file exists, so this requires each stored book
            // to get its own PDF name; an empty file is enough for the delete checks.
            assertTrue(pdf.createNewFile());
            book.setFileUrl(pdf.getAbsolutePath());
            prod.markProductAsDownloaded(prod.createBook(book), true);
        }
        return prod.getBooks(false, true);
    }

    private List<Integer> orders(List<BookInfo> books) {
        List<Integer> orders = new ArrayList<Integer>();
        for (BookInfo book : books) {
            BookInfo stored = prod.getBook(book.getId());
            // A deleted book gives null, so deletions and the compacted order show in one list.
            orders.add(stored == null ? null : stored.getDisplayOrder());
        }
        return orders;
    }

    private static List<String> titles(String... names) {
        List<String> titles = new ArrayList<String>();
        for (String name : names) {
            // Builds the expected title for a name: "B" gives "Canada - B MARCH 2014".
            titles.add("Canada - " + name + " MARCH 2014");
        }
        return titles;
    }

    private static List<View> shelfItems(Activity shelf) {
        List<View> items = new ArrayList<View>();
        TableLayout table = (TableLayout) shelf.findViewById(R.id.tbl_layout);
        // Rows and then cells give shelf order; only VISIBLE cells are books, because empty slots
        // fill the rest of the table.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
                    items.add(row.getChildAt(c));
                }
            }
        }
        return items;
    }

    private static int booksInFirstRow(Activity shelf) {
        TableRow row = (TableRow) ((TableLayout) shelf.findViewById(R.id.tbl_layout)).getChildAt(0);
        int books = 0;
        for (int c = 0; c < row.getChildCount(); c++) {
            books += row.getChildAt(c).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return books;
    }

    /** Taps each book on the shelf in turn; returns the ids of the books the viewer was opened for. */
    private static List<Long> openedBooks(Activity shelf) {
        List<Long> ids = new ArrayList<Long>();
        for (View item : shelfItems(shelf)) {
            click(item.findViewById(R.id.img_thumbnail));
            // Each started intent is consumed here, so each tap is matched to its own intent; -1
            // is the default when the bookId extra is missing.
            Intent started = shadowOf(shelf).getNextStartedActivity();
            assertEquals(DocumentViewerActivity.class.getName(), started.getComponent().getClassName());
            ids.add(started.getLongExtra("bookId", -1));
        }
        return ids;
    }

    private static List<Object> column(ListView list, int id, Function<View, Object> value) {
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are only the rows laid out on screen, so index i is row i only while the
            // list starts at its first item and all rows fit.
            values.add(value.apply(list.getChildAt(i).findViewById(id)));
        }
        return values;
    }

    private static List<Object> texts(Activity manage, int id) {
        return column(list(manage), id, v -> ((TextView) v).getText().toString());
    }

    private static List<Object> visibility(Activity manage, int id) {
        return column(list(manage), id, View::getVisibility);
    }

    private static ListView list(Activity manage) {
        return (ListView) manage.findViewById(R.id.list_bookshelf);
    }

    private static View row(Activity manage, int i) {
        return list(manage).getChildAt(i);
    }

    private static void tapRow(ListView list, int i) {
        // Passes i as both position and id, then runs the main looper so the item click's posted
        // work is done.
        list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View ab(Activity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener is set, so this also fails for a
        // button with no handler; idling then runs what the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
