// Stand-in for IAIK-JCE iaik.utils.Util: stream copying and certificate chain ordering.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Util {

    private Util() {
    }

    /** Copies in to out until the end of in; neither stream is closed. */
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        byte[] buf = buffer != null ? buffer : new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
    }

    /**
     * Orders the certificates from the end entity up to the root (or the reverse when rootFirst);
     * certificates outside the chain follow it, and without an end entity the input order stays.
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
        X509Certificate endEntity = null;
        for (X509Certificate c : certs) {
            boolean issuesAnother = false;
            for (X509Certificate d : certs) {
                if (d != c && !isSelfSigned(d) && d.getIssuerX500Principal().equals(c.getSubjectX500Principal())) {
                    issuesAnother = true;
                }
            }
            if (!issuesAnother) {
                endEntity = c;
                break;
            }
        }
        if (endEntity == null) {
            return certs;
        }
        List<X509Certificate> rest = new ArrayList<>(Arrays.asList(certs));
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = endEntity;
        while (current != null) {
            chain.add(current);
            rest.remove(current);
            X509Certificate next = null;
            if (!isSelfSigned(current)) {
                for (X509Certificate c : rest) {
                    if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                        next = c;
                        break;
                    }
                }
            }
            current = next;
        }
        if (rootFirst) {
            Collections.reverse(chain);
        }
        chain.addAll(rest);
        return chain.toArray(new X509Certificate[0]);
    }

    private static boolean isSelfSigned(X509Certificate c) {
        return c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
    }
}
