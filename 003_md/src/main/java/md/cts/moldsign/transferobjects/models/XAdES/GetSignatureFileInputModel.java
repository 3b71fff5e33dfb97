/*
 * Holds one signature file path as a JAXB root element; unlike most models here it implements
 * neither WorkResult nor Serializable.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GetSignatureFileInputModel {
    private String signatureFile;

    public GetSignatureFileInputModel() {
    }

    public GetSignatureFileInputModel(String signatureFile) {
        this.signatureFile = signatureFile;
    }


    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }
}
