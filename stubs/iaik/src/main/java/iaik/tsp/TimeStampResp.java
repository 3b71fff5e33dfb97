// Stand-in for IAIK-TSP iaik.tsp.TimeStampResp: an RFC 3161 time-stamp response, parsed by
// BouncyCastle.
package iaik.tsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampResp {

    private final TimeStampResponse response;

    public TimeStampResp(byte[] encoded) throws CodingException {
        try {
            response = new TimeStampResponse(encoded);
        } catch (TSPException | IOException | RuntimeException ex) {
            throw new CodingException("Invalid time-stamp response: " + ex.getMessage());
        }
    }

    /** The token, or null when the authority did not grant the request. */
    public TimeStampToken getTimeStampToken() {
        return response.getTimeStampToken() == null ? null : new TimeStampToken(response.getTimeStampToken());
    }

    public PKIStatusInfo getPKIStatusInfo() {
        return new PKIStatusInfo(response.getFailInfo() == null ? 0 : response.getFailInfo().intValue());
    }

    /** BouncyCastle's view, to check the response against the request it answers. */
    public TimeStampResponse toTimeStampResponse() {
        return response;
    }
}
