package com.fenravio.library.pdfnet;

import android.content.Context;
import android.util.AttributeSet;

import pdftron.PDF.PDFViewCtrl;

/**
 * The PDF viewer of activity_document_viewer, inflated from XML.
 */
public class FenraVioPDFViewCtrl extends PDFViewCtrl {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public FenraVioPDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
