package com.fenravio.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenravio.library.data.model.BookInfo;
import com.fenravio.library.data.model.CatalogInfo;
import com.fenravio.library.data.model.ProductInfo;
import com.fenravio.library.data.parser.FenraVioCatalogXmlParser;
import com.fenravio.library.data.service.PDFDocService;
import com.fenravio.library.data.service.ProductService;
import com.sun.net.httpserver.HttpServer;

import catalogserver.CatalogServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test helpers: waiting on background work, the catalog server stand-in behind the JVM's
 * proxy, and books stored as a finished download leaves them.
 */
public final class TestSupport {

    /** The sample catalog of stubs/catalog, served under /Catalogs/. */
    public static final File CATALOG = new File("stubs/catalog");

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; background tasks post their results there.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time from the first call.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks posted to the main looper before each check, so results from
            // background work are applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which ends the loop.
                fail("condition not met in time");
            }
            try {
                // A short sleep gives background threads time to post their next result.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A copy of the sample catalog that a test may change. */
    public static File copyCatalog(File target) throws Exception {
        Path from = CATALOG.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each folder exists before
            // files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The start folder relativizes to an empty path and maps to target itself.
                Path to = target.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // REPLACE_EXISTING lets the copy go into a target that already holds files.
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target;
    }

    /** Starts the catalog server on a free port and points the JVM's HTTP proxy at it. */
    public static HttpServer startCatalogServer(File root) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        HttpServer server = CatalogServer.start(0, root);
        // Only plain-HTTP requests use these properties. Any host the app asks for is then
        // answered by this server, so catalog URLs need no change.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    public static void stopCatalogServer(HttpServer server) {
        // The properties are cleared even when server is null, e.g. when starting it failed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** Product n (0-based) of the sample catalog's products.json. */
    public static ProductInfo sampleProduct(int n) throws Exception {
        String json = new String(Files.readAllBytes(new File(CATALOG, "Catalogs/products.json").toPath()),
                StandardCharsets.UTF_8);
        // n indexes the top-level "product" array. An n out of range throws JSONException.
        return new ProductInfo(new JSONObject(json).getJSONArray("product").getJSONObject(n));
    }

    /** The sample catalog's file named by the last part of a URL. */
    public static File sampleFile(String url) {
        // Only the text after the last slash is used, e.g. "a/b/c.pdf" maps to Catalogs/c.pdf. A
        // name with no slash is used whole.
        return new File(CATALOG, "Catalogs/" + url.substring(url.lastIndexOf('/') + 1));
    }

    /**
     * Stores product n of the sample catalog as downloaded, with its book at the top of the shelf
     * (marked new), its PDF in the external files folder, its catalog from the index XML and its
     * search XML in the cache, as a finished download leaves them. Returns the stored book.
     */
    public static BookInfo storeDownloadedBook(int n) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProductService prodService = new ProductService(context.getContentResolver());
        PDFDocService docService = new PDFDocService(context.getContentResolver());
        docService.setContext(context);

        ProductInfo product = sampleProduct(n);
        // One more than the current product count, e.g. the third stored product gets 3.
        product.setDisplayOrder(prodService.getProductsCount() + 1);
        product.setId(prodService.createProduct(product, true));

        // The PDF keeps the product's PDF file name, and the book records its absolute path.
        File pdf = new File(context.getExternalFilesDir(null), product.getFilePDFName());
        Files.copy(sampleFile(product.getFilePDF()).toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        BookInfo book = BookInfo.createFrom(product);
        book.setFileUrl(pdf.getAbsolutePath());
        long bookId = prodService.createBook(book);
        // The call is given the new book's id, not the product's.
        prodService.markProductAsDownloaded(bookId, true);

        CatalogInfo catalog = new FenraVioCatalogXmlParser().parse(
                new FileInputStream(sampleFile(product.getFileXML())));
        // The catalog is linked to the new book before it and its entries are saved.
        catalog.setBookId(bookId);
        docService.createCatalogWithEntries(catalog);

        // Named by book id, e.g. book 7 gives _xml_search_7.xml in the cache folder.
        Files.copy(sampleFile(product.getFileSearchXML()).toPath(),
                new File(context.getCacheDir(), String.format("_xml_search_%d.xml", bookId)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Returns the row read back from the store, not the local object built above.
        return prodService.getBook(bookId);
    }
}
