/*
 * Holds the input for password-based file encryption or decryption, bound to XML as one root
 * element: source path, target path, password and an optional algorithm name.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptDecryptFileSymmetricInputModel implements Serializable {

    private String filePath;
    private String saveFileTo;
    private String password;
    private String algorithm;

    public EncryptDecryptFileSymmetricInputModel() {
    }

    /**
     * Leaves algorithm null, the same state an XML document without that element produces.
     */
    public EncryptDecryptFileSymmetricInputModel(String filePath, String saveFileTo, String password) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.password = password;
    }

    /**
     * Same as the three-argument form with the algorithm name also stored; the name is not checked
     * here.
     */
    public EncryptDecryptFileSymmetricInputModel(String filePath, String saveFileTo,
                                                 String password, String algorithm) {
        this.filePath = filePath;
        this.saveFileTo = saveFileTo;
        this.password = password;
        this.algorithm = algorithm;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public void setSaveFileTo(String saveFileTo) {
        this.saveFileTo = saveFileTo;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

}
