/*
 * Reads a catalog XML stream into a CatalogInfo that holds a list of title-and-page entries plus
 * an optional index page. It pull-parses the stream and keeps state across elements: the last text
 * seen, the last title and the last page number. Closing Title and Page tags record values, and
 * closing Category turns the current pair into an entry. A Category must therefore follow its own
 * Title and Page, and because the values are not reset, a Category without its own Page reuses the
 * previous page. The input stream is closed even if parsing fails.
 */
package com.fenravio.library.data.parser;

import android.util.Xml;

import com.fenravio.library.data.model.CatalogEntryInfo;
import com.fenravio.library.data.model.CatalogInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FenraVioCatalogXmlParser {
    public FenraVioCatalogXmlParser() {
    }

    public CatalogInfo parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding from the stream.
            parser.setInput(in, null);
            return readBody(parser);
        } finally {
            in.close();
        }
    }

    private CatalogInfo readBody(XmlPullParser parser) throws XmlPullParserException, IOException {
        CatalogInfo product = new CatalogInfo();
        List<CatalogEntryInfo> entries = new ArrayList<CatalogEntryInfo>();

        int pageNo = -1;
        String text = null;
        String title = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for TEXT events, so names are only compared inside the END_TAG case.
            String tagname = parser.getName();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    // Whitespace between tags also lands here; an empty element such as an empty
                    // Title therefore takes whatever text preceded it.
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    if (tagname.equals("Title")) {
                        title = text;
                    } else if (tagname.equals("Page")) {
                        // Blank text leaves the previous page number in place, and non-numeric
                        // text throws NumberFormatException.
                        if (StringUtils.isNotBlank(text))
                            pageNo = Integer.valueOf(text.trim());
                    } else if (tagname.equals("Category")) {
                        CatalogEntryInfo entry = new CatalogEntryInfo(title, pageNo);
                        entries.add(entry);
                    } else if (tagname.equals("Index")) {
                        // pageNo starts at -1, so an Index closing before any positive Page leaves
                        // the CatalogInfo default; after a Page of 12, closing Index sets 12.
                        if (pageNo > 0) {
                            product.setIndexPageNo(pageNo);
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }

        product.setEntries(entries);
        return product;
    }
}
