/*
 * Customizes the PDF viewer's tool manager so the page presentation mode follows orientation and
 * page position: portrait or page 1 uses mode 1, and other pages in landscape use mode 5. The
 * constructor starts in mode 1 and hides the built-in pan toolbar and page number indicator.
 * onPageTurning applies this rule to the target page before the base class handles the turn.
 * onConfigurationChanged reapplies it after the base class handles the change. Long press and
 * finger-up events return false without reaching the base class, while scale and fling callbacks
 * pass straight through.
 */
package com.fenravio.library.pdfnet;

import android.content.res.Configuration;
import android.view.MotionEvent;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.ToolManager;

public class FenraVioToolManager extends ToolManager {

    public FenraVioToolManager(PDFViewCtrl pdfViewCtrl) {
        super(pdfViewCtrl);
        pdfViewCtrl.setPagePresentationMode(1);
        setBuiltInPanModeToolbarEnable(false);
        setBuiltInPageNumberIndicatorVisible(false);
    }


    /**
     * This method will be called when current page is changed
     *
     * @param old_page The original page before the change, Starting at 1.
     * @param cur_page The new page after the change completed, Starting at 1.
     */
    @Override
    public void onPageTurning(int old_page, int cur_page) {
        PDFViewCtrl ctrl = getPDFViewCtrl();
        int currentOrientation = ctrl.getContext().getResources().getConfiguration().orientation;
        // The mode follows cur_page, the page the turn goes to.
        if (cur_page != 1 && currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
            // The mode is set only when it differs, so a turn between pages that already use the
            // right mode makes no call.
            if (ctrl.getPagePresentationMode() != 5) {
                ctrl.setPagePresentationMode(5);
            }
        } else {
            if (ctrl.getPagePresentationMode() != 1) {
                ctrl.setPagePresentationMode(1);
            }
        }
        super.onPageTurning(old_page, cur_page);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PDFViewCtrl ctrl = getPDFViewCtrl();
        int currentOrientation = ctrl.getContext().getResources().getConfiguration().orientation;
        // Page view mode is reset to 0 on every configuration change before the presentation mode
        // is chosen from the current page. Orientations other than landscape and portrait leave
        // the presentation mode as it was.
        ctrl.setPageViewMode(0);
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (ctrl.getCurrentPage() != 1) {
                ctrl.setPagePresentationMode(5);
            } else {
                ctrl.setPagePresentationMode(1);
            }
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ctrl.setPagePresentationMode(1);
        }
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        // Returning false without calling the base class keeps its long-press handling from
        // running.
        return false;
    }

    @Override
    public boolean onUp(MotionEvent e, int priorEventMode) {
        return false;
    }

    @Override
    public boolean onScale(float x, float y) {
        return super.onScale(x, y);
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        return super.onScaleEnd(x, y);
    }

    @Override
    public boolean onFlingStop() {
        return super.onFlingStop();
    }
}
