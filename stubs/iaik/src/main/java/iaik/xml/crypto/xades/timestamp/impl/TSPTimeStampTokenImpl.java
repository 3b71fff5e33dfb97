// Stand-in for IAIK XAdES iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl: the XAdES view
// of an RFC 3161 token, read with BouncyCastle.
package iaik.xml.crypto.xades.timestamp.impl;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

public class TSPTimeStampTokenImpl implements TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) {
        this.token = token.toTimeStampToken();
    }

    /** Decodes a DER token (ContentInfo). */
    public TSPTimeStampTokenImpl(byte[] encoded) throws IOException {
        try {
            this.token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoded));
        } catch (CMSException | TSPException ex) {
            throw new IOException("Not a time-stamp token", ex);
        }
    }

    @Override
    public X509Certificate getTSACertificate() {
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
        if (certs.isEmpty()) {
            return null;
        }
        try {
            return new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
        } catch (CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Date getTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    @Override
    public byte[] getEncoded() {
        try {
            return token.getEncoded();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
