package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Base of the shredding algorithms: each entry of seqList is one overwrite pass.
 */
public abstract class ShreadAlgorythm {

    /**
     * A pass pattern is repeated this many times, so the worker overwrites the file in blocks and
     * not three bytes at a time.
     */
    private static final int REPEAT = 4096;

    /**
     * One generator shared by every algorithm and call.
     */
    private static final SecureRandom random = new SecureRandom();

    protected final LinkedList<byte[]> seqList = new LinkedList<>();

    public LinkedList<byte[]> getSeqList() {
        return seqList;
    }

    /**
     * Block filled with the three given byte values, repeated.
     */
    protected byte[] fill(int b0, int b1, int b2) {
        // 3 * 4096 = 12288 bytes. The length is a multiple of 3, so the pattern never breaks off
        // mid-pattern.
        byte[] block = new byte[3 * REPEAT];
        for (int i = 0; i < block.length; i += 3) {
            // The cast keeps the low 8 bits, so 0x1FF is written as 0xFF.
            block[i] = (byte) b0;
            block[i + 1] = (byte) b1;
            block[i + 2] = (byte) b2;
        }
        return block;
    }

    /**
     * New block of random bytes, as long as a repeated pattern of the given length.
     */
    protected byte[] randomFill(int length) {
        // randomFill(3) gives 12288 bytes, the same size as a fill block. Each call draws new
        // bytes.
        byte[] block = new byte[length * REPEAT];
        random.nextBytes(block);
        return block;
    }

    /**
     * New block with every bit of the given one inverted.
     */
    protected byte[] complementByteArray(byte[] bytes) {
        // Works on a copy, so the given pass block stays unchanged. For example 0x55 becomes 0xAA.
        byte[] complement = Arrays.copyOf(bytes, bytes.length);
        for (int i = 0; i < complement.length; i++) {
            complement[i] = (byte) ~complement[i];
        }
        return complement;
    }
}
