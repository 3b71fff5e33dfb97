// Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID: an algorithm identifier with its JCA name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AlgorithmID implements Cloneable {

    public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES");
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA");
    public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
    public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC =
            new AlgorithmID("1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede");
    public static final AlgorithmID pbeWithMD5AndDES_CBC = new AlgorithmID("1.2.840.113549.1.5.3", "PBEWithMD5AndDES");
    public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC =
            new AlgorithmID("1.2.840.113549.1.12.1.6", "PBEWithSHA1AndRC2_40");

    private final ObjectID algorithm;
    private final String name;

    public AlgorithmID(String objectID, String name) {
        this.algorithm = new ObjectID(objectID);
        this.name = name;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** The JCA name of the algorithm. */
    public String getName() {
        return name;
    }

    @Override
    public Object clone() {
        return new AlgorithmID(algorithm.getID(), name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AlgorithmID && algorithm.equals(((AlgorithmID) obj).algorithm);
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
