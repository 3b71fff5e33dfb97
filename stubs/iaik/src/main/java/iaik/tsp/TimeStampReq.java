// Stand-in for IAIK-TSP iaik.tsp.TimeStampReq: an RFC 3161 time-stamp request, encoded by
// BouncyCastle.
package iaik.tsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampReq {

    private final MessageImprint messageImprint;
    private boolean certReq;

    public TimeStampReq(MessageImprint messageImprint) {
        this.messageImprint = messageImprint;
    }

    /** When set, the authority puts its certificate into the token. */
    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    /** The request as BouncyCastle holds it; the response is checked against it. */
    public TimeStampRequest toTimeStampRequest() {
        final TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        return generator.generate(messageImprint.getHashAlgorithm(), messageImprint.getHashedMessage());
    }

    public byte[] getEncoded() throws CodingException {
        try {
            return toTimeStampRequest().getEncoded();
        } catch (IOException ex) {
            throw new CodingException("Cannot encode time-stamp request: " + ex.getMessage());
        }
    }
}
