/*
 * Reads every certificate and key object from the token in a reader and groups them into one
 * CertificateFull per CKA_ID, in the order ids first appear. Objects are fetched in batches
 * through one read-only session. Once opened, the session is closed in all cases, and token errors
 * surface as OperationFailedException.
 */
package md.cts.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the objects of the token in a card reader.
 */
public final class TokenSes {

    private static final Logger logger = LoggerFactory.getLogger(TokenSes.class);

    private TokenSes() {
    }

    /**
     * The token's certificates, public keys and private keys, grouped by CKA_ID into one
     * CertificateFull per id. It reads in a read-only session without logging in, so it sees what
     * the token shows before the PIN is given.
     */
    public static List<CertificateFull> refreshCertificates(CardReader cardReader) throws InvalidPinException, OperationFailedException {
        // A LinkedHashMap keeps ids in the order the token first returns them, so the result list
        // follows that order.
        Map<ByteArrayWrapper, CertificateFull> certificates = new LinkedHashMap<>();
        Session session = null;
        try {
            session = cardReader.getToken().openSession(true, false, null, null);
            session.findObjectsInit(null);
            // Fetches up to 32 objects per call, and the loop ends at the first empty batch. For
            // example, 70 objects come in batches of 32, 32 and 6, and then an empty one.
            PKCS11Object[] objects = session.findObjects(32);
            while (objects.length > 0) {
                for (PKCS11Object object : objects) {
                    ByteArrayWrapper id = getId(object);
                    // Other objects, such as data objects or secret keys, get no id from getId and
                    // are skipped.
                    if (id == null) {
                        continue;
                    }
                    CertificateFull certificate = certificates.get(id);
                    // The first object with an id starts the group. A certificate, public key and
                    // private key sharing that id end up in the same CertificateFull.
                    if (certificate == null) {
                        certificates.put(id, new CertificateFull(object));
                    } else {
                        certificate.addObject(object);
                    }
                }
                objects = session.findObjects(32);
            }
            session.findObjectsFinal();
        } catch (TokenException ex) {
            throw new OperationFailedException(ex);
        } finally {
            if (session != null) {
                try {
                    session.closeSession();
                } catch (TokenException ex) {
                    logger.error("", ex);
                }
            }
        }
        return new ArrayList<>(certificates.values());
    }

    /**
     * Null for objects other than certificates and public or private keys.
     */
    private static ByteArrayWrapper getId(PKCS11Object object) {
        if (object instanceof X509PublicKeyCertificate) {
            return new ByteArrayWrapper(((X509PublicKeyCertificate) object).getId());
        }
        if (object instanceof PublicKey || object instanceof PrivateKey) {
            return new ByteArrayWrapper(((Key) object).getId());
        }
        return null;
    }
}
