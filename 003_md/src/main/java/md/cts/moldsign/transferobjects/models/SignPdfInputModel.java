/*
 * Carries the parameters of one PDF signing request as a JAXB-bindable, serializable bean: source
 * and destination paths, signature format, algorithm, certificate, PIN and requester. The copying
 * constructor takes most of these from a SignDataInputModel plus the two given paths, but leaves
 * the PIN null, so it has to be supplied afterwards through setPin.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class SignPdfInputModel implements Serializable {

    public static final String PADES = "PAdES";
    public static final String PADES_T = "PAdES-T";
    private String originalFile;
    private String signedFile;
    private String format;
    private String algorithm;
    private CertificateModel certificate;
    private String pin;
    private String requester;

    public SignPdfInputModel() {
    }

    /**
     * sdim must not be null, since four of its getters are called directly; destinationFile is
     * stored as signedFile, and the sign format from sdim becomes format.
     */
    public SignPdfInputModel(SignDataInputModel sdim, String originalFile, String destinationFile) {
        this.originalFile = originalFile;
        this.signedFile = destinationFile;
        this.certificate = sdim.getCertificate();
        this.format = sdim.getSignFormat();
        this.algorithm = sdim.getAlgorithm();
        this.requester = sdim.getRequester();
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * There is no setter for requester, so in the shown code only the copying constructor gives it
     * a value.
     */
    public String getRequester() {
        return requester;
    }

}
