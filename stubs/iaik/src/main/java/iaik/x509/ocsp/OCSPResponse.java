// Stand-in for IAIK-JCE iaik.x509.ocsp.OCSPResponse: an encoded OCSP response, checked by BouncyCastle.
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

    private final OCSPResp response;

    public OCSPResponse(byte[] encoded) throws IOException {
        response = new OCSPResp(encoded);
    }

    public byte[] getEncoded() {
        try {
            return response.getEncoded();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
