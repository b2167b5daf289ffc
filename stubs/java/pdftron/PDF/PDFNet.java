// Stand-in for the pdftron PDF SDK: library set-up. Apache PDFBox needs none, so there is nothing
// to do; the license key is not looked at, neither checked nor accepted.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

    private PDFNet() {
    }

    /** Nothing to set up; the resource and the key are ignored. */
    public static void initialize(Context context, int rawResId, String key) throws PDFNetException {
    }

    /** No pages are rendered, so there is no viewer cache to size. */
    public static void setViewerCache(long maxBytes, boolean onDisk) {
    }
}
