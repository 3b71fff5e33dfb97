/*
 * Queues 35 seqList entries in pass order: four randomFill passes, two fixed fills, three
 * rotations of one value triple, sixteen uniform fills, the same rotations again, a second rotated
 * triple, and four closing randomFill passes.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * Peter Gutmann Algorithm
 */
public final class PeterGutmannAlgorithm extends ShreadAlgorythm {

    public PeterGutmannAlgorithm() {
        seqList.add(randomFill(3));
        seqList.add(randomFill(3));
        seqList.add(randomFill(3));
        seqList.add(randomFill(3));

        seqList.add(fill(85, 85, 85));
        seqList.add(fill(170, 170, 170));

        // The three values shift one position per entry, so each position receives each value
        // exactly once across these three.
        seqList.add(fill(146, 73, 36));
        seqList.add(fill(73, 36, 146));
        seqList.add(fill(36, 146, 73));

        // Sixteen uniform fills climbing from 0 to 255 in steps of 17 (17 * 15 = 255), which
        // repeats 85 and 170 from above.
        seqList.add(fill(0, 0, 0));
        seqList.add(fill(17, 17, 17));
        seqList.add(fill(34, 34, 34));
        seqList.add(fill(51, 51, 51));
        seqList.add(fill(68, 68, 68));
        seqList.add(fill(85, 85, 85));
        seqList.add(fill(102, 102, 102));
        seqList.add(fill(119, 119, 119));
        seqList.add(fill(136, 136, 136));
        seqList.add(fill(153, 153, 153));
        seqList.add(fill(170, 170, 170));
        seqList.add(fill(187, 187, 187));
        seqList.add(fill(204, 204, 204));
        seqList.add(fill(221, 221, 221));
        seqList.add(fill(238, 238, 238));
        seqList.add(fill(255, 255, 255));

        // Repeats the earlier three-way rotation.
        seqList.add(fill(146, 73, 36));
        seqList.add(fill(73, 36, 146));
        seqList.add(fill(36, 146, 73));

        // A second value triple, rotated the same way as the first.
        seqList.add(fill(109, 182, 219));
        seqList.add(fill(182, 219, 109));
        seqList.add(fill(219, 109, 182));

        seqList.add(randomFill(3));
        seqList.add(randomFill(3));
        seqList.add(randomFill(3));
        seqList.add(randomFill(3));
    }
}
