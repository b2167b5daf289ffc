// Stand-in for the pdftron PDF SDK: the checked exception its calls throw. Failures of the
// Apache PDFBox code behind the stand-in are reported with it.
package pdftron.Common;

public class PDFNetException extends Exception {

    private static final long serialVersionUID = 1L;

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
