/*
 * Queues three seqList entries in pass order: two fixed three-value fills, then one randomFill.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * DoD 5220.22-M Algorithm
 */
public final class DoD3Algorithm extends ShreadAlgorythm {

    public DoD3Algorithm() {
        seqList.add(fill(0, 0, 0));
        seqList.add(fill(255, 255, 255));
        seqList.add(randomFill(3));
    }
}
