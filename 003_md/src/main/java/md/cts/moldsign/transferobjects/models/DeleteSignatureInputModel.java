/*
 * Holds the input for removing a signature, bound to XML as one root element: the signed file, the
 * path to write the result to, and a signature reference string, all passed through without
 * checks.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeleteSignatureInputModel implements Serializable {

    private String signatureFile;                                             /* The signed file to delete signature from */    
    private String destinationFile;                                           /* Path to the target file */
    private String signatureReference;
            
    /**
     * Arguments follow field order. The no-argument constructor below leaves all three null, as
     * XML binding requires.
     */
    public DeleteSignatureInputModel(String signatureFile, String destinationFile, String signatureReference) {
        this.signatureFile = signatureFile;
        this.destinationFile = destinationFile;
        this.signatureReference = signatureReference;
    }
    
    public DeleteSignatureInputModel(){        
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }
    
}
