// Stand-in for the pdftron PDF SDK: a PDF document. Loading, page copying and saving are handed
// on to Apache PDFBox; its I/O failures become PDFNetException.
package pdftron.PDF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import pdftron.Common.PDFNetException;

public class PDFDoc {

    private final PDDocument mDocument;
    private final ReentrantLock mLock = new ReentrantLock();
    // Imported pages share objects with their source documents, which must stay open until saved.
    private final List<PDFDoc> mSources = new ArrayList<PDFDoc>();

    /** A new document without pages. */
    public PDFDoc() {
        mDocument = new PDDocument();
    }

    public PDFDoc(String path) throws PDFNetException {
        try {
            mDocument = Loader.loadPDF(new File(path));
        } catch (IOException e) {
            throw new PDFNetException("Cannot open " + path, e);
        }
    }

    /** Reads the whole stream and closes it; the document is kept in memory. */
    public PDFDoc(InputStream is) throws PDFNetException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            mDocument = Loader.loadPDF(bytes.toByteArray());
        } catch (IOException e) {
            throw new PDFNetException("Cannot read the document", e);
        }
    }

    public int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    /** @param pageNum starting at 1 */
    public Page getPage(int pageNum) throws PDFNetException {
        if (pageNum < 1 || pageNum > getPageCount()) {
            throw new PDFNetException("No page " + pageNum + " in a document of " + getPageCount());
        }
        return new Page(this, mDocument.getPage(pageNum - 1));
    }

    /** Appends a copy of a page, which may come from another document. */
    public void pagePushBack(Page page) throws PDFNetException {
        try {
            mDocument.importPage(page.getPDPage());
        } catch (IOException e) {
            throw new PDFNetException("Cannot copy the page", e);
        }
        if (page.getDoc() != this && !mSources.contains(page.getDoc())) {
            mSources.add(page.getDoc());
        }
    }

    /**
     * Writes the whole document to path. The pdftron save flags (incremental, linearized...) have
     * no PDFBox counterpart here and are ignored, as is the progress monitor.
     */
    public void save(String path, long flags, Object progress) throws PDFNetException {
        try {
            mDocument.save(new File(path));
        } catch (IOException e) {
            throw new PDFNetException("Cannot save to " + path, e);
        }
    }

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    public void close() throws PDFNetException {
        try {
            mDocument.close();
        } catch (IOException e) {
            throw new PDFNetException("Cannot close the document", e);
        }
    }

    /** Used by Print to hand the document to the print framework. */
    void write(OutputStream out) throws IOException {
        mDocument.save(out);
    }

    PDDocument getPDDocument() {
        return mDocument;
    }
}
