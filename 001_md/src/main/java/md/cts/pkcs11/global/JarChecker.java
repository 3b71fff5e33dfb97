package md.cts.pkcs11.global;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that every non-directory entry of a jar is signed by a chain with at least one trusted
 * certificate.
 */
public final class JarChecker {

    private static final Logger logger = LoggerFactory.getLogger(JarChecker.class);

    /**
     * Returns false on any unsigned entry other than the manifest and signature files, any
     * untrusted X.509 signer, or any I/O error. Registering the JKS trust provider happens again on
     * every call.
     */
    public static boolean checkJar(String jarFile) {
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);

        // Opening with verify set to true makes reading an entry check its digest against the
        // signature.
        try (JarFile jar = new JarFile(jarFile, true)) {

            byte[] buffer = new byte[8192];

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }

                logger.info("Verifing entry: {}", entry.getName());

                // the entry must be read fully before its certificates are available
                InputStream entryStream = jar.getInputStream(entry);
                // The data is thrown away. Reading is needed only so that verification runs and
                // the certificates are filled in.
                while (entryStream.read(buffer) != -1) {
                }
                entryStream.close();

                Certificate certificates[] = entry.getCertificates();

                if (certificates == null) {
                    // The manifest and the signature files directly under META-INF are not signed
                    // themselves, so only they are allowed through without certificates.
                    if (!entry.getName().toUpperCase(Locale.ENGLISH).matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC)|SIG-[^/]+)")) {
                        return false;
                    }
                    continue;
                }

                // Only the first certificate is checked. For a single signer it is that signer's
                // end-entity certificate.
                Certificate certificate = certificates[0];
                boolean result = false;
                // A signer certificate that is not X.509 leaves result false but is never
                // rejected, so the entry is accepted.
                if (certificate instanceof X509Certificate) {

                    X509Certificate cert = (X509Certificate) certificate;
                    List<CertificateModel> certificateChain = GlobalCertificateProvider.get().getCertificateChain(new CertificateModel(cert));

                    // One trusted certificate anywhere in the built chain is enough to accept the
                    // entry.
                    for (CertificateModel certModel : certificateChain) {
                        if (certModel.isTrusted()) {
                            result = true;
                            break;
                        }
                    }

                    if (!result) {
                        return false;
                    }

                }
            }
            // Reached only when no entry failed. A jar with only directories passes.
            return true;
        } catch (IOException ex) {
            logger.error("", ex);
        }
        return false;
    }

}
