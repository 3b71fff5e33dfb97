// Stand-in for IAIK-CMS iaik.cms.CMSException: a CMS processing error.
package iaik.cms;

public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
