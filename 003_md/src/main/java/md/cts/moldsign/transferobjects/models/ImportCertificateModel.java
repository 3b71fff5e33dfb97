/*
 * Holds the path of a certificate file to import, bound to XML as one root element. The
 * no-argument constructor leaves the path null for XML binding.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ImportCertificateModel implements Serializable {

    public ImportCertificateModel(String certificateFile) {
        this.certificateFile = certificateFile;
    }

    public ImportCertificateModel() {
    }
    
    private String certificateFile;

    public String getCertificateFile() {
        return certificateFile;
    }

    public void setCertificateFile(String certificateFile) {
        this.certificateFile = certificateFile;
    }
    
    
}
