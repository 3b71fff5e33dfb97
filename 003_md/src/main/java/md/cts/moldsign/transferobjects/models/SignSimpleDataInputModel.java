/*
 * Carries a request to sign plain text: the text itself, the certificate to sign with and the PIN
 * that unlocks it.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Text to sign as it is (not base64), with the signing certificate and its PIN.
 */
@XmlRootElement
public class SignSimpleDataInputModel implements Serializable {

    private String data;
    private CertificateModel certificate;
    private String pin;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills it through the
     * setters. Every field stays null until it is set.
     */
    public SignSimpleDataInputModel() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
