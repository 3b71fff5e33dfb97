/*
 * Holds the path of one signed PDF to verify; it is serializable only through WorkResult, which
 * extends Serializable.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VerifyPdfInputModel implements WorkResult {
    /**
     * Package-private, so classes in this package can read it without the getter.
     */
    String signedFile;

    public VerifyPdfInputModel() {
    }

    public VerifyPdfInputModel(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }
}
