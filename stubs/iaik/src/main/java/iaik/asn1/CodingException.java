// Stand-in for IAIK-JCE iaik.asn1.CodingException: an ASN.1 coding error (not an IOException).
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException() {
    }

    public CodingException(String message) {
        super(message);
    }
}
