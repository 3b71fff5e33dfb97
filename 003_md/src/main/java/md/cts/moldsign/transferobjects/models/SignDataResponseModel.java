package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base64 of the whole signed output (XAdES document or signed PDF) returned to a web site.
 */
@XmlRootElement
public class SignDataResponseModel implements Serializable, WorkResult {

    private String data;

    /**
     * JAXB needs this no-argument constructor to rebuild the response from XML.
     */
    public SignDataResponseModel() {
    }

    public SignDataResponseModel(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
