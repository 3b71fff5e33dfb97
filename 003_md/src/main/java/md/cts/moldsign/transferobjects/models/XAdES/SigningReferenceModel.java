package md.cts.moldsign.transferobjects.models.XAdES;

import java.io.Serializable;

/**
 * A signed reference: its URI, the base64 digest value and the local path of the referenced file,
 * which only the client sets.
 */
public class SigningReferenceModel implements Serializable {

    private String reference;
    private String digest;
    private String path;

    public SigningReferenceModel() {
    }

    /**
     * Path stays null here; only the client fills it in later with setPath.
     */
    public SigningReferenceModel(String reference, String digest) {
        this.reference = reference;
        this.digest = digest;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
