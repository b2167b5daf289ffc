/*
 * Keeps a seekbar and a page label in step with a PDF viewer, in both directions. The owner sets
 * the viewer and the page count, then calls refreshPageCount to size the seekbar. setCurrentPageNo
 * moves the thumb to a page. Dragging the thumb updates the label as it moves and moves the viewer
 * when the touch ends. mPageChangedFromSeekbarAlready joins the two paths, so a page change that
 * came from the seekbar does not reposition the thumb. In landscape the label shows two-page
 * spreads, and drags and rotations snap to even pages past page 1.
 */
package com.fenravio.library.pdfnet.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.util.DisplayUtils;

import java.util.Locale;

import pdftron.PDF.PDFViewCtrl;

/**
 * A reusable UI component allowing the user to use a seekbar to easily navigate between pages
 */
public class SeekbarPageIndicator extends LinearLayout {

    /**
     * Lower bound on seekbar steps. Documents with up to 100 pages are mapped proportionally onto
     * 100 steps, and longer ones get one step per page.
     */
    private static int SEEKBAR_GRANULARITY = 100;
    private PDFViewCtrl mPDFViewCtrl;
    private int mCurrentPageNo;
    private int mTotalPageNo;
    /**
     * Holds max(total pages, 100) and is set only by refreshPageCount. It is 0 until then, which
     * selects the proportional mapping.
     */
    private int mSeekBarMax;
    private boolean mPageChangedFromSeekbarAlready;
    private SeekBar mSeekBar;
    private TextView mPageInd;

    public SeekbarPageIndicator(Context context) {
        super(context);
        init(context);
    }

    public SeekbarPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekbarPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Does not resize the seekbar; refreshPageCount must follow before the new count takes effect.
     */
    public void setTotalPageNo(int totalPageNo) {
        if (totalPageNo <= 0) {
            throw new IllegalArgumentException("totalPageNo must greater than zero");
        }
        mTotalPageNo = totalPageNo;
    }

    public void setPDFViewCtrl(PDFViewCtrl pdfViewCtrl) {
        if (pdfViewCtrl == null) {
            throw new IllegalArgumentException("pdfViewCtrl cannot be null");
        }
        mPDFViewCtrl = pdfViewCtrl;
    }

    public void setCurrentPageNo(int currentPageNo) {
        setCurrentPageNo(currentPageNo, false);
    }

    /**
     * A page of 0 is shown as page 1.
     */
    private void setCurrentPageNo(int currentPageNo, boolean forceUpdateLayout) {
        mCurrentPageNo = currentPageNo;
        if (mCurrentPageNo == 0) {
            mCurrentPageNo = 1;
        }
        updatePageIndicator(forceUpdateLayout);
        // When the flag is set, the thumb already sits where the user released it. The flag is
        // consumed here and the thumb is left alone.
        if (mPageChangedFromSeekbarAlready) {
            mPageChangedFromSeekbarAlready = false; // reset
        } else {
            int progress;
            if (mCurrentPageNo <= 1) {
                progress = 0;
            } else {
                // One step per page. With 250 pages, page 10 gives progress 9. The last page gives
                // 250, which SeekBar clamps to its max of 249.
                if (mSeekBarMax > SEEKBAR_GRANULARITY) {
                    // when the number of pages in a document is more than total number of points in seekbar
                    // than set the progress to seekbar to current page minus one
                    if (mCurrentPageNo == mTotalPageNo) {
                        progress = mTotalPageNo;
                    } else {
                        progress = mCurrentPageNo - 1;
                    }
                } else {
                    if (mCurrentPageNo == mTotalPageNo) {
                        progress = SEEKBAR_GRANULARITY;
                    } else {

                        // Proportional mapping: with 40 pages, page 11 gives 10 * 100 / 40 = 25,
                        // and the listener maps 25 back to 40 * 25 / 100 + 1 = 11. The last page
                        // gives 100, which is clamped to the max of 99.
                        progress = (((mCurrentPageNo - 1) * SEEKBAR_GRANULARITY / mTotalPageNo));
                    }
                }

            }
            mSeekBar.setProgress(progress);
        }
    }

    public void refreshPageCount() {
        mSeekBarMax = (mTotalPageNo > SEEKBAR_GRANULARITY ?
                mTotalPageNo : SEEKBAR_GRANULARITY);
        // Progress runs from 0 to mSeekBarMax - 1, so it matches page minus one when each page has
        // its own step.
        mSeekBar.setMax(mSeekBarMax - 1);
        updatePageIndicator();
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reapplies the saved language preference, or the current default language when none is
        // saved, to both the default Locale and the app resources.
        String languageCode = prefs.getString(BaseActivity.LANGUAGE_PREF_KEY, Locale.getDefault().getLanguage());

        if (languageCode != null) {
            // Change locale settings in the app.

            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;

            getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());
        }
        // Landscape moves an odd page back one so it starts a spread: page 7 becomes 6, and page 1
        // becomes 0, which setCurrentPageNo turns back into 1. The forced layout lets the seekbar
        // take its new width even when that width is larger.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mCurrentPageNo % 2 != 0) {
                setCurrentPageNo(mCurrentPageNo - 1, true);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait takes the page straight from the viewer, so setPDFViewCtrl must have been
            // called first.
            setCurrentPageNo(mPDFViewCtrl.getCurrentPage(), true);
        }
    }


    private void init(Context context) {
        mCurrentPageNo = 1;
        mTotalPageNo = 1;
        mPageChangedFromSeekbarAlready = false;

        LayoutInflater.from(context).inflate(R.layout.controls_seekbar_pageindicator, this);

        mPageInd = (TextView) findViewById(R.id.controls_seekbar_pageindicator_pind);
        mSeekBar = (SeekBar) findViewById(R.id.controls_seekbar_pageindicator_seekbar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last page computed from a user drag, kept between callbacks.
            int currentPage = 1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { // ignore progress changes made programmatically
                    if (mSeekBarMax > SEEKBAR_GRANULARITY) {
                        currentPage = progress + 1;
                    } else {
                        // Inverse of the mapping in setCurrentPageNo: progress 99 with 40 pages
                        // gives 39 + 1 = 40.
                        currentPage = mTotalPageNo * progress / SEEKBAR_GRANULARITY + 1;
                    }

                    if (getContext().getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE && currentPage > 1) {
                        // In landscape past page 1, an odd page is moved up to the next even page,
                        // or, as the last page, back to the even page that starts its spread.
                        if (currentPage % 2 == 0) {
                            mCurrentPageNo = currentPage;
                        } else {
                            // With 9 pages, page 5 becomes 6 and page 9, the last page, becomes 8.
                            mCurrentPageNo = currentPage < mTotalPageNo ? currentPage + 1 : currentPage - 1;
                        }
                    } else {
                        mCurrentPageNo = currentPage;
                    }
                    // During a drag only the label changes. The viewer moves when the touch ends.
                    updatePageIndicator();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPDFViewCtrl != null) {
                    // Set before the jump so the next setCurrentPageNo call skips repositioning
                    // the thumb and leaves it where the user let go.
                    mPageChangedFromSeekbarAlready = true;
                    mPDFViewCtrl.setCurrentPage(mCurrentPageNo);
                }
            }

        });
    }

    private void updatePageIndicator() {
        updatePageIndicator(false);
    }

    private void updatePageIndicator(boolean forceUpdate) {
        String pageIndFormattedText = "";
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape shows a single page on the first and last pages and a spread of n and n +
            // 1 otherwise. For example, page 4 of a 9-page document shows 4 and 5.
            if (mCurrentPageNo == 1 || mCurrentPageNo == mTotalPageNo) {
                pageIndFormattedText = getContext().getString(
                        R.string.controls_seekbar_pageindicator_pind_format,
                        String.valueOf(mCurrentPageNo),
                        mTotalPageNo);
            } else {
                pageIndFormattedText = getContext().getString(
                        R.string.controls_seekbar_pageindicator_pind_land_format,
                        mCurrentPageNo,
                        mCurrentPageNo + 1,
                        mTotalPageNo);
            }
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            pageIndFormattedText = getContext().getString(
                    R.string.controls_seekbar_pageindicator_pind_format,
                    String.valueOf(mCurrentPageNo),
                    mTotalPageNo);
        }
        mPageInd.setText(pageIndFormattedText);
        // The seekbar takes the screen width left after the label, minus a 15dp right margin and
        // 10dp padding, converted to pixels.
        if (shouldUpdateSeekBarWidth() || forceUpdate) {
            float marginRightPX = DisplayUtils.convertDPtoPX(getContext(), 15.0F);
            float paddingAllPX = DisplayUtils.convertDPtoPX(getContext(), 10.0F);

            float remainingWidth =
                    DisplayUtils.getRemainingScreenWidthAfterSubstract(getContext(), mPageInd);
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
            lp.width = (int) (remainingWidth - (marginRightPX + paddingAllPX));
            mSeekBar.setLayoutParams(lp);
        }
    }

    private boolean shouldUpdateSeekBarWidth() {
        float marginRightPX = DisplayUtils.convertDPtoPX(getContext(), 15.0F);
        float paddingAllPX = DisplayUtils.convertDPtoPX(getContext(), 10.0F);

        float remainingWidth =
                DisplayUtils.getRemainingScreenWidthAfterSubstract(getContext(), mPageInd);
        int newSeekBarWidth = (int) (remainingWidth - (marginRightPX + paddingAllPX));
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
        // Returns true while the width is still a negative layout constant such as MATCH_PARENT,
        // or when the new width is narrower. As a result the bar only shrinks unless forceUpdate
        // is passed.
        return lp.width < 0 || newSeekBarWidth < lp.width;
    }
}
