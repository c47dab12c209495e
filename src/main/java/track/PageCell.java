package track;

import org.xml.sax.SAXException;

/** Thrown by GpxReader's handler to stop a SAX parse early. */
public class PageCell extends SAXException {
    public PageCell(GpxReader reader) {
        super("stop");
    }
}
