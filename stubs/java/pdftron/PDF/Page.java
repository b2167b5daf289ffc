// Stand-in for the pdftron PDF SDK: one page of a PDFDoc, wrapping an Apache PDFBox PDPage.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;

public class Page {

    private final PDFDoc mDoc;
    private final PDPage mPage;

    Page(PDFDoc doc, PDPage page) {
        mDoc = doc;
        mPage = page;
    }

    /** The document the page belongs to; it must stay open while the page is copied. */
    PDFDoc getDoc() {
        return mDoc;
    }

    PDPage getPDPage() {
        return mPage;
    }
}
