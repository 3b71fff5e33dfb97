// Stand-in for IAIK-TSP iaik.tsp.PKIFailureInfo: the failure bits of a refused time-stamp request
// (RFC 3161 PKIFailureInfo, as BouncyCastle numbers them).
package iaik.tsp;

public class PKIFailureInfo {

    private final int failureInfo;

    PKIFailureInfo(int failureInfo) {
        this.failureInfo = failureInfo;
    }

    public int getFailureInfo() {
        return failureInfo;
    }
}
