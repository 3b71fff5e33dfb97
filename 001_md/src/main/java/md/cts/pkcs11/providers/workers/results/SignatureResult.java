package md.cts.pkcs11.providers.workers.results;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;

/**
 * Result of signing raw data: the signature value and the signer certificate, served as the
 * simple-data response.
 */
@XmlRootElement(name = "signSimpleDataResponseModel")
public class SignatureResult extends SignSimpleDataResponseModel {

    /**
     * Needed by JAXB.
     */
    protected SignatureResult() {
    }

    public SignatureResult(byte[] signature, X509Certificate certificate) throws CertificateEncodingException {
        // Both values are plain Base64 without line breaks: the raw signature and the DER
        // certificate. An encoding error is passed on to the caller.
        super(Base64.getEncoder().encodeToString(signature), Base64.getEncoder().encodeToString(certificate.getEncoded()));
    }
}
