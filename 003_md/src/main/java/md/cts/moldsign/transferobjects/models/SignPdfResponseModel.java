/*
 * Wraps the single path where a signed PDF is saved, returned as a WorkResult; the field is named
 * path, but bean access goes through the saveToPath getter and setter.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class SignPdfResponseModel implements Serializable, WorkResult {

    private String path;

    public SignPdfResponseModel() {
    }

    public SignPdfResponseModel(String saveToPath) {
        path = saveToPath;
    }

    public String getSaveToPath() {
        return path;
    }

    public void setSaveToPath(String saveToPath) {
        path = saveToPath;
    }
}
