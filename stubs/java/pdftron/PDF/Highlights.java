// Stand-in for the pdftron PDF SDK: a list of text highlights, each a page number and its quads
// (8 doubles per quad: x1,y1,x2,y2,x3,y3,x4,y4 in PDF user space). Saved as a small XML file:
// <Highlights><Highlight page="3" quads="x1 y1 ... y4"/>...</Highlights>.
package pdftron.PDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Highlights {

    private static class Entry {
        final int page;
        final double[] quads;

        Entry(int page, double[] quads) {
            this.page = page;
            this.quads = quads;
        }
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();
    private int mIndex = 0;

    public Highlights() {
    }

    void add(int page, double[] quads) {
        mEntries.add(new Entry(page, quads.clone()));
    }

    void clear() {
        mEntries.clear();
        mIndex = 0;
    }

    /** Appends all entries of other. */
    public void add(Highlights other) {
        for (Entry e : new ArrayList<Entry>(other.mEntries)) {
            add(e.page, e.quads);
        }
    }

    /** Writes all entries to path; I/O failures are thrown unchecked. */
    public void save(String path) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Highlights>\n");
            for (Entry e : mEntries) {
                StringBuilder quads = new StringBuilder();
                for (double d : e.quads) {
                    if (quads.length() > 0) {
                        quads.append(' ');
                    }
                    quads.append(d);
                }
                out.write("  <Highlight page=\"" + e.page + "\" quads=\"" + quads + "\"/>\n");
            }
            out.write("</Highlights>\n");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save highlights to " + path, e);
        }
    }

    /** Replaces the entries with those saved in path; failures are thrown unchecked. */
    public void load(String path) {
        List<Entry> entries = new ArrayList<Entry>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getElementsByTagName("Highlight");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                String quadsStr = node.getAttribute("quads").trim();
                String[] parts = quadsStr.isEmpty() ? new String[0] : quadsStr.split("\\s+");
                double[] quads = new double[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    quads[j] = Double.parseDouble(parts[j]);
                }
                entries.add(new Entry(Integer.parseInt(node.getAttribute("page")), quads));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load highlights from " + path, e);
        }
        clear();
        mEntries.addAll(entries);
    }

    /** Restarts the iteration at the first entry; the document is not needed here. */
    public void begin(PDFDoc doc) {
        mIndex = 0;
    }

    /** True while there is a current entry. */
    public boolean hasNext() {
        return mIndex < mEntries.size();
    }

    public void next() {
        mIndex++;
    }

    public int getCurrentPageNumber() {
        return mEntries.get(mIndex).page;
    }

    public double[] getCurrentQuads() {
        return mEntries.get(mIndex).quads.clone();
    }
}
