// Stand-in for the pdftron PDF SDK: text search over a PDFDoc. The page text and the positions of
// its characters are extracted with Apache PDFBox's PDFTextStripper and searched with
// java.util.regex.
package pdftron.PDF;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import pdftron.Common.PDFNetException;

/**
 * Mode bits: 1 = regular expression (else literal), 2 = case sensitive (else not), 16 = stop after
 * each page with code 1, 32 = highlights, 64 = ambient string. Highlights and ambient strings are
 * always filled in.
 */
public class TextSearch {

    private static final int MODE_REG_EXPRESSION = 1;
    private static final int MODE_CASE_SENSITIVE = 2;
    private static final int MODE_PAGE_STOP = 16;

    private static final int AMBIENT_BEFORE = 20;
    private static final int AMBIENT_AFTER = 40;

    private PDFDoc mDoc;
    private Pattern mPattern;
    private boolean mPageStop;
    private int mNextPage;
    private int mLastPage;
    private int mCurrentPage;
    private boolean mPageFinished;
    private final Deque<TextSearchResult> mHits = new ArrayDeque<TextSearchResult>();

    public TextSearch() {
    }

    /**
     * @param startPage first page to search, -1 (or below 1) for the first page
     * @param endPage last page to search, -1 (or past the end) for the last page
     * @throws PDFNetException if the pattern is not a valid regular expression
     */
    public void begin(PDFDoc doc, String pattern, int mode, int startPage, int endPage)
            throws PDFNetException {
        // Only bits 1, 2 and 16 are read; the SDK's whole-word and upward search bits have no
        // effect here.
        int flags = (mode & MODE_CASE_SENSITIVE) != 0 ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        String regex = (mode & MODE_REG_EXPRESSION) != 0 ? pattern : Pattern.quote(pattern);
        try {
            mPattern = Pattern.compile(regex, flags);
        } catch (PatternSyntaxException e) {
            throw new PDFNetException("Invalid search pattern " + pattern, e);
        }
        mDoc = doc;
        mPageStop = (mode & MODE_PAGE_STOP) != 0;
        int count = doc.getPageCount();
        mNextPage = startPage < 1 ? 1 : startPage;
        mLastPage = endPage < 1 || endPage > count ? count : endPage;
        mCurrentPage = 0;
        mPageFinished = false;
        mHits.clear();
    }

    /**
     * Gives the next hit (code 2), the end of a page (code 1, only with the page-stop bit) or the
     * end of the search (code 0, also on every later call).
     */
    public TextSearchResult run() throws PDFNetException {
        while (true) {
            if (!mHits.isEmpty()) {
                return mHits.poll();
            }
            if (mPageFinished) {
                mPageFinished = false;
                if (mPageStop) {
                    return new TextSearchResult(1, mCurrentPage, "", "", new Highlights());
                }
            }
            if (mDoc == null || mNextPage > mLastPage) {
                return new TextSearchResult(0, mCurrentPage, "", "", new Highlights());
            }
            mCurrentPage = mNextPage++;
            searchPage(mCurrentPage);
            mPageFinished = true;
        }
    }

    /** The page searched last. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void destroy() {
        mDoc = null;
        mHits.clear();
    }

    private void searchPage(int pageNum) throws PDFNetException {
        PageText text = new PageText();
        text.setStartPage(pageNum);
        text.setEndPage(pageNum);
        try {
            text.writeText(mDoc.getPDDocument(), new StringWriter());
        } catch (IOException e) {
            throw new PDFNetException("Cannot read the text of page " + pageNum, e);
        }
        PDRectangle cropBox = mDoc.getPDDocument().getPage(pageNum - 1).getCropBox();
        String str = text.chars.toString();

        Matcher m = mPattern.matcher(str);
        while (m.find()) {
            if (m.start() == m.end()) {
                continue;
            }
            String ambient = str.substring(Math.max(0, m.start() - AMBIENT_BEFORE),
                    Math.min(str.length(), m.end() + AMBIENT_AFTER));
            Highlights hl = new Highlights();
            hl.add(pageNum, quads(text.positions.subList(m.start(), m.end()), cropBox));
            mHits.add(new TextSearchResult(2, pageNum, m.group(), ambient, hl));
        }
    }

    /**
     * One quad per glyph: its box along the text direction, from the baseline up by the glyph
     * height. PDFBox gives positions relative to the crop box corner, so that is added back.
     */
    private static double[] quads(List<TextPosition> positions, PDRectangle cropBox) {
        List<TextPosition> glyphs = new ArrayList<TextPosition>();
        for (TextPosition tp : positions) {
            // separators have no glyph; a ligature covers several characters
            if (tp != null && !glyphs.contains(tp)) {
                glyphs.add(tp);
            }
        }
        double[] quads = new double[glyphs.size() * 8];
        for (int i = 0; i < glyphs.size(); i++) {
            TextPosition tp = glyphs.get(i);
            Matrix tm = tp.getTextMatrix();
            double x = tm.getTranslateX() + cropBox.getLowerLeftX();
            double y = tm.getTranslateY() + cropBox.getLowerLeftY();
            double a = tm.getValue(0, 0);
            double b = tm.getValue(0, 1);
            double len = Math.hypot(a, b);
            double dx = len == 0 ? 1 : a / len;
            double dy = len == 0 ? 0 : b / len;
            double w = tp.getWidthDirAdj();
            double h = tp.getHeightDir();
            double[] q = {
                    x, y,
                    x + w * dx, y + w * dy,
                    x + w * dx - h * dy, y + w * dy + h * dx,
                    x - h * dy, y + h * dx };
            System.arraycopy(q, 0, quads, i * 8, 8);
        }
        return quads;
    }

    /** Collects the page text, with the position of each character (null for separators). */
    private static class PageText extends PDFTextStripper {
        final StringBuilder chars = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<TextPosition>();

        @Override
        protected void writeString(String string, List<TextPosition> textPositions) {
            for (TextPosition tp : textPositions) {
                String unicode = tp.getUnicode();
                for (int i = 0; i < unicode.length(); i++) {
                    chars.append(unicode.charAt(i));
                    positions.add(tp);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            separator();
        }

        @Override
        protected void writeLineSeparator() {
            separator();
        }

        private void separator() {
            if (chars.length() > 0 && chars.charAt(chars.length() - 1) != ' ') {
                chars.append(' ');
                positions.add(null);
            }
        }
    }
}
