// Stand-in for IAIK-TSP iaik.tsp.TimeStampToken: a granted RFC 3161 token (CMS SignedData over the
// TSTInfo), held by BouncyCastle.
package iaik.tsp;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
        this.token = token;
    }

    /** The token as BouncyCastle holds it: time, TSA certificate, signature. */
    public org.bouncycastle.tsp.TimeStampToken toTimeStampToken() {
        return token;
    }
}
