/*
 * Bundles a list of XAdES signature models with a file location and an encoded-data string,
 * returned together as one WorkResult.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.WorkResult;

@XmlRootElement
public final class XadesSignatureModelContainer implements WorkResult {
    private String fileLocation;
    /**
     * The no-argument constructor leaves an empty mutable list, so callers can add to
     * getSignatures() right away; the list constructor and setSignatures store the given reference
     * instead, which may be null.
     */
    private List<XAdESSignatureModel> signatures = new ArrayList<>();
    private String encodedData;

    public XadesSignatureModelContainer() {
    }

    public XadesSignatureModelContainer(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    public List<XAdESSignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }
}
