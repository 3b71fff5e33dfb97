// Stand-in for IAIK-TSP iaik.tsp.PKIStatusInfo: the status of a time-stamp response, here only its
// failure bits.
package iaik.tsp;

public class PKIStatusInfo {

    private final PKIFailureInfo failureInfo;

    PKIStatusInfo(int failureInfo) {
        this.failureInfo = new PKIFailureInfo(failureInfo);
    }

    /** Never null; holds 0 when the response names no failure. */
    public PKIFailureInfo getPKIFailureInfo() {
        return failureInfo;
    }
}
