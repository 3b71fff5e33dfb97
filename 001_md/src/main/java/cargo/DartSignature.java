/*
 * Carries the raw signature bytes produced by DartModule.sign() to its callers.
 */
package cargo;

public final class DartSignature {

    private final byte[] signature;

    public DartSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }

}
