// Stand-in for the pdftron PDF SDK: the tool manager that receives a PDFViewCtrl's gestures. There
// are no built-in tools (annotation, selection, pan toolbar); the callbacks only report "not
// handled", and a single tap is offered to the pre-listener.
package pdftron.PDF.Tools;

import android.content.res.Configuration;
import android.view.MotionEvent;

import pdftron.PDF.PDFViewCtrl;

public class ToolManager {

    /** Sees the gestures before the tool manager; returning true consumes them. */
    public interface PreToolManagerListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist);

        boolean onUp(MotionEvent e, int prior_event_type);

        boolean onScaleBegin(float x, float y);
    }

    private final PDFViewCtrl mPDFViewCtrl;
    private PreToolManagerListener mPreListener;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        mPDFViewCtrl = pdfViewCtrl;
    }

    public PDFViewCtrl getPDFViewCtrl() {
        return mPDFViewCtrl;
    }

    public void setPreToolManagerListener(PreToolManagerListener listener) {
        mPreListener = listener;
    }

    /** There is no built-in pan toolbar to show or hide. */
    public void setBuiltInPanModeToolbarEnable(boolean enable) {
    }

    /** There is no built-in page number indicator to show or hide. */
    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
    }

    /** Asks the pre-listener first; returns whether it handled the tap. */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return mPreListener != null && mPreListener.onSingleTapConfirmed(e);
    }

    /** Called by the viewer before the current page changes, pages starting at 1. */
    public void onPageTurning(int old_page, int cur_page) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    /**
     * The pre-listener's onUp, onMove and onScaleBegin are never called here; in the SDK it sees
     * these gestures before the tool manager.
     */
    public boolean onUp(MotionEvent e, int priorEventMode) {
        return false;
    }

    public boolean onScale(float x, float y) {
        return false;
    }

    public boolean onScaleEnd(float x, float y) {
        return false;
    }

    public boolean onFlingStop() {
        return false;
    }
}
