// Stand-in for IAIK-JCE iaik.asn1.DerInputException: input that is not DER/BER encoded.
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {

    public DerInputException(String message) {
        super(message);
    }
}
