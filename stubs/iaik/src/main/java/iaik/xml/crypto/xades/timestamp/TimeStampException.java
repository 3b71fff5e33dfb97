// Stand-in for IAIK XAdES iaik.xml.crypto.xades.timestamp.TimeStampException.
package iaik.xml.crypto.xades.timestamp;

public class TimeStampException extends Exception {

    public TimeStampException(String message) {
        super(message);
    }

    public TimeStampException(String message, Throwable cause) {
        super(message, cause);
    }
}
