// Stand-in for IAIK-CMS iaik.cms.CMSParsingException: input that is not the expected CMS structure.
package iaik.cms;

public class CMSParsingException extends CMSException {

    public CMSParsingException(String message) {
        super(message);
    }

    public CMSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
