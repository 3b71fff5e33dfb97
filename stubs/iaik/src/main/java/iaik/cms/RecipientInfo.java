// Stand-in for IAIK-CMS iaik.cms.RecipientInfo: one recipient of an enveloped message, either to be
// written (a BouncyCastle generator) or read from a message (BouncyCastle recipient information).
package iaik.cms;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;

public abstract class RecipientInfo {

    RecipientInfoGenerator generator;
    RecipientInformation information;

    /** The recipient id when this recipient is the holder of the certificate, otherwise null. */
    public Object isRecipientInfoFor(X509Certificate certificate) {
        try {
            if (information != null && information.getRID().match(new JcaX509CertificateHolder(certificate))) {
                return information.getRID();
            }
        } catch (CertificateEncodingException ex) {
            return null;
        }
        return null;
    }
}
