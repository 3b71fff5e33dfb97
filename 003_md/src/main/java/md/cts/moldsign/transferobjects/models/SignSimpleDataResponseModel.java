/*
 * Carries the answer to a plain-text signing: the raw signature and the signer certificate as
 * base64 strings. Implementing WorkResult lets it stand where that type is expected.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Raw signature value and the signer certificate, both base64.
 */
@XmlRootElement
public class SignSimpleDataResponseModel implements Serializable, WorkResult {

    private String signature;
    private String certificate;

    public SignSimpleDataResponseModel() {
    }

    /**
     * Both arguments are Strings, so swapping them compiles but puts the signature where the
     * certificate should be. The order is signature first, then certificate.
     */
    public SignSimpleDataResponseModel(String signature, String certificate) {
        this.signature = signature;
        this.certificate = certificate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
