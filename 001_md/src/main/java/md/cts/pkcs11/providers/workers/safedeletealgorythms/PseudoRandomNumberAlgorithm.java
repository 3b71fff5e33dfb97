/*
 * Queues nbrRepeat randomFill entries; a count of zero or less makes the loop add nothing.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * Pseudorandom number Algorithm
 */
public final class PseudoRandomNumberAlgorithm extends ShreadAlgorythm {

    public PseudoRandomNumberAlgorithm(int nbrRepeat) {
        for (int i = 0; i < nbrRepeat; i++) {
            seqList.add(randomFill(3));
        }
    }

}
