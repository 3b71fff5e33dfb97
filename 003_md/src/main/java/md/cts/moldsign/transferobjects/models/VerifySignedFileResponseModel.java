/*
 * Carries the valid/invalid outcome of a XAdES signature check as a WorkResult that JAXB can write
 * as XML.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a XAdES signature verification.
 */
@XmlRootElement
public class VerifySignedFileResponseModel implements Serializable, WorkResult {

    private boolean valid;

    /**
     * A model built with this constructor and never set reports valid as false, the boolean
     * default.
     */
    public VerifySignedFileResponseModel() {
    }

    public VerifySignedFileResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
