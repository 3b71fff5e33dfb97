/*
 * Holds the input for encrypting a file to a certificate, bound to XML as one root element: the
 * source path, the certificate model and the target path.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptFileAsymmetricInputModel implements Serializable {

    private String  filePath;
    private CertificateModel certificate;
    private String  saveFileTo;

    public EncryptFileAsymmetricInputModel() {
    }

    /**
     * Arguments follow field order: file, certificate, then target. Unlike the decrypt model,
     * there is no PIN.
     */
    public EncryptFileAsymmetricInputModel(String filePath, CertificateModel certificate, String saveFileTo) {
        this.filePath    = filePath;
        this.certificate = certificate;
        this.saveFileTo  = saveFileTo;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSaveFileTo () {
        return saveFileTo;
    }

    public void setSaveFileTo (String saveFileTo) {
        this.saveFileTo = saveFileTo;
    }
}
