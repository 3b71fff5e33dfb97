/*
 * Queues seven seqList entries in pass order, each fixed or random pattern followed by its
 * complementByteArray counterpart, and a final randomFill.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * DoD 5220.22-M ECE Algorithm
 */
public final class DoD7Algorithm extends ShreadAlgorythm {

    public DoD7Algorithm() {
        seqList.add(fill(20, 243, 185));
        seqList.add(complementByteArray(fill(20, 243, 185)));
        // One array is both stored and complemented, so the next entry derives from this exact
        // draw rather than a fresh randomFill call.
        byte[] tmpRnd = randomFill(3);
        seqList.add(tmpRnd);
        seqList.add(complementByteArray(tmpRnd));
        seqList.add(fill(196, 196, 196));
        seqList.add(complementByteArray(fill(196, 196, 196)));
        seqList.add(randomFill(3));
    }
}
