/*
 * Picks the public key that an XML signature is checked against. select walks the KeyInfo children
 * in order and takes a key from a KeyValue, or from the first X509Certificate inside an X509Data.
 * It returns the key wrapped in a SimpleKeySelectorResult as soon as the key is RSA and the
 * signature method is RSA-SHA1 or RSA-SHA256. If no child gives such a key, it fails with
 * KeySelectorException. The purpose and context arguments are not consulted.
 */
package md.cts.pkcs11.providers.workers.signatures;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the validation key from the KeyInfo of a signature: a KeyValue, or the certificate of
 * an X509Data (the signatures made here carry only the signer certificate).
 */
public final class KeyValueKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
        if (keyInfo == null) {
            throw new KeySelectorException("Null KeyInfo object!");
        }
        // The cast means that a method of any type other than SignatureMethod raises
        // ClassCastException here. The algorithm URI is only compared later, in algorithmMatches.
        String algorithm = ((SignatureMethod) method).getAlgorithm();
        for (XMLStructure xmlStructure : keyInfo.getContent()) {
            // This is reset for each structure, so a key that failed the algorithm test in an
            // earlier entry is not carried over.
            PublicKey key = null;
            if (xmlStructure instanceof KeyValue) {
                try {
                    key = ((KeyValue) xmlStructure).getPublicKey();
                } catch (java.security.KeyException ex) {
                    throw new KeySelectorException(ex);
                }
            } else if (xmlStructure instanceof X509Data) {
                // Only the first certificate of an X509Data is used. Subject names, issuer serials
                // and any other content are skipped.
                for (Object o : ((X509Data) xmlStructure).getContent()) {
                    if (o instanceof X509Certificate) {
                        key = ((X509Certificate) o).getPublicKey();
                        break;
                    }
                }
            }
            // An entry with no key or a non-matching algorithm is skipped, so a later entry still
            // gets its turn. For example, a DSA KeyValue followed by an X509Data holding an RSA
            // certificate yields the certificate's key.
            if (key != null && algorithmMatches(algorithm, key.getAlgorithm())) {
                return new SimpleKeySelectorResult(key);
            }
        }
        throw new KeySelectorException("No key found!");
    }

    /**
     * Both comparisons ignore case. A DSA or EC key, or any signature URI other than the two
     * listed, gives false.
     */
    private static boolean algorithmMatches(String signatureAlgorithm, String keyAlgorithm) {
        return "RSA".equalsIgnoreCase(keyAlgorithm)
                && (signatureAlgorithm.equalsIgnoreCase(SignatureMethod.RSA_SHA1)
                || signatureAlgorithm.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
    }

    /**
     * Immutable holder that returns the selected key as it is.
     */
    private static final class SimpleKeySelectorResult implements KeySelectorResult {

        private final PublicKey key;

        SimpleKeySelectorResult(PublicKey key) {
            this.key = key;
        }

        @Override
        public Key getKey() {
            return key;
        }
    }
}
