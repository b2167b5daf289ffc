// Stand-in for the pdftron PDF SDK: the PDF viewer widget. Nothing is rendered; the view keeps the
// state the app sets (document, current page, presentation mode, search highlights) so runs and
// tests can read it, reports document loads and page changes to its listeners, and passes single
// taps and configuration changes to its tool manager.
package pdftron.PDF;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import pdftron.PDF.Tools.ToolManager;

public class PDFViewCtrl extends View {

    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    public interface PageChangeListener {
        /** @param state 1 when the change is complete */
        void onPageChange(int oldPage, int currentPage, int state);
    }

    private PDFDoc mDoc;
    private int mCurrentPage = 0;
    private int mPagePresentationMode = 1;
    private final Highlights mHighlightSelection = new Highlights();
    private ToolManager mToolManager;
    private DocumentLoadListener mDocumentLoadListener;
    private PageChangeListener mPageChangeListener;
    private final GestureDetector mGestureDetector;

    public PDFViewCtrl(Context context) {
        this(context, null);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mToolManager != null && mToolManager.onSingleTapConfirmed(e);
            }
        });
    }

    /** Shows doc from page 1 and reports it loaded. */
    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        mCurrentPage = getPageCount() > 0 ? 1 : 0;
        if (mDocumentLoadListener != null) {
            mDocumentLoadListener.onDocumentLoaded();
        }
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public int getPageCount() {
        return mDoc == null ? 0 : mDoc.getPageCount();
    }

    /** Starting at 1; 0 without a document. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Goes to pageNum: the tool manager hears onPageTurning(old, new) while the old page is still
     * current, then the page change listener hears onPageChange(old, new, 1). Pages outside
     * 1..page count are ignored (false); the current page is accepted without any callback.
     */
    public boolean setCurrentPage(int pageNum) {
        if (pageNum < 1 || pageNum > getPageCount()) {
            return false;
        }
        int oldPage = mCurrentPage;
        if (pageNum == oldPage) {
            return true;
        }
        if (mToolManager != null) {
            mToolManager.onPageTurning(oldPage, pageNum);
        }
        mCurrentPage = pageNum;
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageChange(oldPage, pageNum, 1);
        }
        return true;
    }

    public void setPagePresentationMode(int mode) {
        mPagePresentationMode = mode;
    }

    public int getPagePresentationMode() {
        return mPagePresentationMode;
    }

    /** Adds quads to the search highlights shown on page pageNum. */
    public void setSearchHighlightSelection(int pageNum, double[] quads) {
        mHighlightSelection.add(pageNum, quads);
    }

    public void clearHighlightSelection() {
        mHighlightSelection.clear();
    }

    /** A copy of the search highlights kept, in the order they were set. */
    public Highlights getSearchHighlightSelection() {
        Highlights copy = new Highlights();
        copy.add(mHighlightSelection);
        return copy;
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    public void setDocumentLoadListener(DocumentLoadListener listener) {
        mDocumentLoadListener = listener;
    }

    public void setPageChangeListener(PageChangeListener listener) {
        mPageChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single taps reach the tool manager here; the SDK viewer also scrolls and zooms, and
        // passes long presses, scales and flings to its tool manager.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToolManager != null) {
            mToolManager.onConfigurationChanged(newConfig);
        }
    }

    // Layout, rendering and caching settings: nothing is rendered, so they have no effect.

    public void setPageViewMode(int mode) {
    }

    public void setPageRefViewMode(int mode) {
    }

    public void setPageSpacing(int horizCol, int vertCol, int horizPad, int vertPad) {
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
    }

    public void setUrlExtraction(boolean enabled) {
    }

    public void setZoomLimits(int refZoom, double minZoom, double maxZoom) {
    }

    public void setRenderedContentCacheSize(long maxMb) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void purgeMemory() {
    }

    public void update(boolean all) {
    }

    /** Lets go of the document and the tool manager. */
    public void destroy() {
        mDoc = null;
        mCurrentPage = 0;
        mToolManager = null;
    }
}
