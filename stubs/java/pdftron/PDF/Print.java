// Stand-in for the pdftron PDF SDK: printing. The document is handed to Android's PrintManager
// with an adapter that lays out its pages and writes it as PDF through Apache PDFBox.
package pdftron.PDF;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pdftron.Common.PDFNetException;

public class Print {

    private Print() {
    }

    /**
     * Starts a print job for doc; context should be an Activity, as PrintManager requires.
     *
     * @throws PDFNetException if there is no document or no print service
     */
    public static void startPrintJob(Context context, String jobName, PDFDoc doc) throws PDFNetException {
        if (doc == null) {
            throw new PDFNetException("No document to print");
        }
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            throw new PDFNetException("No print service");
        }
        printManager.print(jobName, new DocumentAdapter(jobName, doc), null);
    }

    private static class DocumentAdapter extends PrintDocumentAdapter {
        private final String mJobName;
        private final PDFDoc mDoc;

        DocumentAdapter(String jobName, PDFDoc doc) {
            mJobName = jobName;
            mDoc = doc;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(mJobName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(mDoc.getPageCount())
                    .build();
            callback.onLayoutFinished(info, true);
        }

        /** Writes the whole document; the print framework picks the pages asked for. */
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal, WriteResultCallback callback) {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            try {
                // PDFBox closes the stream it saves to; the descriptor belongs to the framework.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                mDoc.write(bytes);
                FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                out.write(bytes.toByteArray());
                out.flush();
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
