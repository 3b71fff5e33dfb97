/*
 * Holds the input for an asymmetric file decryption, bound to XML as one root element with plain
 * accessors: the source file path, the target path, the certificate model and a PIN.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DecryptFileAsymmetricInputModel implements Serializable {

    private String filePath;
    private String saveFileTo;
    private CertificateModel certificate;
    private String pin;

    public DecryptFileAsymmetricInputModel() {
    }

    /**
     * Arguments come in the order file, certificate, target, PIN, which differs from field order;
     * swapping the two path strings still compiles.
     */
    public DecryptFileAsymmetricInputModel(String filePath, CertificateModel certificate, String saveFileTo,
                                           String pin) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.pin = pin;
        this.certificate = certificate;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public void setSaveFileTo(String saveFileTo) {
        this.saveFileTo = saveFileTo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
