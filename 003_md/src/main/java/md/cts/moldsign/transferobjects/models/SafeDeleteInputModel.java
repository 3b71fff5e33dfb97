/*
 * A JAXB root element carrying the path of the file to delete, an algorithm name and a pass count,
 * set by the constructor or by setters.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Input naming the file to delete safely, the algorithm and the number of passes.
 */
@XmlRootElement
public class SafeDeleteInputModel implements Serializable {

    private String file;
    private String algorithm;
    /**
     * An int, so it is 0 after the empty constructor while the two strings are null; the setter
     * accepts any value, negative ones included.
     */
    private int nrRetries;

    public SafeDeleteInputModel() {
    }

    public SafeDeleteInputModel(String file, String algorithm, int nrRetries) {
        this.file = file;
        this.algorithm = algorithm;
        this.nrRetries = nrRetries;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getNrRetries() {
        return nrRetries;
    }

    public void setNrRetries(int nrRetries) {
        this.nrRetries = nrRetries;
    }
}
