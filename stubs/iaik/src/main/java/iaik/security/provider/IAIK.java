// Stand-in for the IAIK-JCE provider iaik.security.provider.IAIK: a JCA provider named "IAIK" whose
// X.509 certificate factory returns iaik.x509 objects and whose RSA signatures are the JDK's.
package iaik.security.provider;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IAIK extends Provider {

    private static IAIK instance;

    /**
     * Registers only an X.509 certificate factory and the two RSA signatures, and hands the work
     * to other installed providers: SUN for the certificate factory, the first non-IAIK provider
     * for the signatures. IAIK-JCE itself implements its own ciphers, digests, signatures and
     * more, so asking this stub, under the name IAIK, for any other algorithm fails with
     * NoSuchAlgorithmException.
     */
    public IAIK() {
        super("IAIK", "1.0", "Stand-in IAIK provider (X.509 certificate factory, RSA signatures)");
        putService(new Service(this, "CertificateFactory", "X.509", X509Factory.class.getName(), null, null));
        for (String algorithm : new String[] {"SHA1withRSA", "SHA256withRSA"}) {
            putService(new JdkService(this, "Signature", algorithm));
        }
    }

    public static synchronized IAIK getInstance() {
        if (instance == null) {
            instance = new IAIK();
        }
        return instance;
    }

    public static void addAsProvider() {
        addAsProvider(true);
    }

    /** Appends the provider to the JCA list unless one named "IAIK" is there already. */
    public static void addAsProvider(boolean replace) {
        Security.addProvider(getInstance());
    }

    /** A service that hands on to the first other provider implementing it. */
    private static final class JdkService extends Service {

        JdkService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, JdkService.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            for (Provider p : Security.getProviders()) {
                Service s = p instanceof IAIK ? null : p.getService(getType(), getAlgorithm());
                if (s != null) {
                    return s.newInstance(parameter);
                }
            }
            throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return true;
        }
    }

    /** The X.509 factory: JDK parsing (DER, PEM, PKCS#7), iaik result objects. */
    public static final class X509Factory extends CertificateFactorySpi {

        private final CertificateFactory jdk;

        public X509Factory() throws CertificateException {
            jdk = CertificateFactory.getInstance("X.509", Security.getProvider("SUN"));
        }

        @Override
        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return new X509Certificate(jdk.generateCertificate(in).getEncoded());
        }

        @Override
        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
            List<X509Certificate> certificates = new ArrayList<>();
            for (Certificate c : jdk.generateCertificates(in)) {
                certificates.add(new X509Certificate(c.getEncoded()));
            }
            return certificates;
        }

        @Override
        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return new X509CRL(new ByteArrayInputStream(((java.security.cert.X509CRL) jdk.generateCRL(in)).getEncoded()));
        }

        @Override
        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            List<X509CRL> crls = new ArrayList<>();
            for (CRL c : jdk.generateCRLs(in)) {
                crls.add(new X509CRL(new ByteArrayInputStream(((java.security.cert.X509CRL) c).getEncoded())));
            }
            return crls;
        }
    }
}
