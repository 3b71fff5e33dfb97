/*
 * Carries the valid/invalid outcome of a PDF signature check as a WorkResult that JAXB can write
 * as XML.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a PDF signature verification.
 */
@XmlRootElement
public class VerifyPdfResponseModel implements Serializable, WorkResult {

    private boolean valid;

    /**
     * A model built with this constructor and never set reports valid as false, the boolean
     * default.
     */
    public VerifyPdfResponseModel() {
    }

    public VerifyPdfResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
