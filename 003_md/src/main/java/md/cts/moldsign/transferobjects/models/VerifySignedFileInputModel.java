/*
 * Groups a list of signed file paths with one signature string and its identifier as a single
 * request that can also be passed around as a WorkResult. The all-arguments constructor and the
 * setters just store the given references, and nothing here checks for null or empty values.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VerifySignedFileInputModel implements WorkResult {
    /**
     * These fields are package-private, so same-package code can bypass the accessors; the list is
     * kept as passed, so later changes the caller makes to it show through getSignedFiles.
     */
    List<String> signedFiles;
    String signature;
    String signatureId;

    public VerifySignedFileInputModel() {
    }

    public VerifySignedFileInputModel(List<String> signedFiles, String signature, String signatureId) {
        this.signedFiles = signedFiles;
        this.signature = signature;
        this.signatureId = signatureId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public void setSignedFiles(List<String> signedFiles) {
        this.signedFiles = signedFiles;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }
}
