package app.zalsanex;

/** A file or resource fetch from the CMS cannot be queued or run. */
public class XmdsFileException extends Exception {
    public XmdsFileException(String message) {
        super(message);
    }
}
