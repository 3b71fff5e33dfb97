// Stand-in for IAIK XAdES iaik.xml.crypto.xades.CompleteCertificateRefs: xades:CompleteCertificateRefs (XAdES-C).
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface CompleteCertificateRefs extends XMLStructure {

    /** The {@link CertID}s. */
    List getCertRefs();
}
