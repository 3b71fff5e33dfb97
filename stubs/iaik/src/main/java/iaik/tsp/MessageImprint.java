// Stand-in for IAIK-TSP iaik.tsp.MessageImprint: the hash algorithm and the hash of the data to be
// time-stamped (RFC 3161).
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class MessageImprint {

    private final AlgorithmIdentifier hashAlgorithm;
    private final byte[] hashedMessage;

    public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
        this.hashAlgorithm = new AlgorithmIdentifier(hashAlgorithm.getAlgorithm().toASN1ObjectIdentifier());
        this.hashedMessage = hashedMessage.clone();
    }

    AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    byte[] getHashedMessage() {
        return hashedMessage.clone();
    }
}
