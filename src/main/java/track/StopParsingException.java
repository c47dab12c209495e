package track;

import org.xml.sax.SAXException;

/** Thrown by GpxReader's handler to stop a SAX parse early. */
public class StopParsingException extends SAXException {
    public StopParsingException(GpxReader reader) {
        super("stop");
    }
}
