// Stand-in for IAIK-JCE iaik.asn1.structures.DistributionPoint: a CRL distribution point whose CRL
// is loaded over HTTP and parsed by the JDK.
package iaik.asn1.structures;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class DistributionPoint {

    private final String[] uris;

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
        List<String> found = new ArrayList<>();
        DistributionPointName dpName = point.getDistributionPoint();
        if (dpName != null && dpName.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName gn : GeneralNames.getInstance(dpName.getName()).getNames()) {
                if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    found.add(gn.getName().toString());
                }
            }
        }
        uris = found.toArray(new String[0]);
    }

    public boolean containsUriDpName() {
        return uris.length > 0;
    }

    public String[] getDistributionPointNameURIs() {
        return uris.clone();
    }

    /** Downloads the CRL from the first URI that answers. */
    public X509CRL loadCrl() throws IOException, CRLException {
        IOException failure = new IOException("no URI distribution point name");
        for (String uri : uris) {
            try {
                URLConnection connection = new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                try (InputStream in = connection.getInputStream()) {
                    return new X509CRL(in);
                }
            } catch (IOException ex) {
                failure = ex;
            }
        }
        throw failure;
    }

    @Override
    public String toString() {
        return "DistributionPoint " + String.join(", ", uris);
    }
}
