package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of an encryption or decryption naming the file that was written.
 */
@XmlRootElement
public class EncryptDecryptFileResponseModel implements Serializable, WorkResult {

    private String file;

    /**
     * JAXB needs this no-argument constructor to create the object when reading XML.
     */
    public EncryptDecryptFileResponseModel() {
    }

    public EncryptDecryptFileResponseModel(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
