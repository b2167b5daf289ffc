// Stand-in for the pdftron PDF SDK: one step of a TextSearch (see TextSearch for the codes).
package pdftron.PDF;

public class TextSearchResult {

    private final int mCode;
    private final int mPageNum;
    private final String mResultStr;
    private final String mAmbientStr;
    private final Highlights mHighlights;

    TextSearchResult(int code, int pageNum, String resultStr, String ambientStr, Highlights highlights) {
        mCode = code;
        mPageNum = pageNum;
        mResultStr = resultStr;
        mAmbientStr = ambientStr;
        mHighlights = highlights;
    }

    /** 2 = a hit found, 1 = a page finished, 0 = done. */
    public int getCode() {
        return mCode;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public String getResultStr() {
        return mResultStr;
    }

    /** The text around the hit, on the same page. */
    public String getAmbientStr() {
        return mAmbientStr;
    }

    /** The hit's page and quads; empty for codes 0 and 1. */
    public Highlights getHighlights() {
        return mHighlights;
    }
}
