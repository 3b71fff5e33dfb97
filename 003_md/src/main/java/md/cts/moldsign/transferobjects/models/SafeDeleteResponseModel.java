/*
 * Reports one file path as a work result bound to XML. The field has package access rather than
 * being private.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SafeDeleteResponseModel implements Serializable, WorkResult {

    public SafeDeleteResponseModel(String file) {
        this.file = file;
    }

    public SafeDeleteResponseModel() {
    }
    
    String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
