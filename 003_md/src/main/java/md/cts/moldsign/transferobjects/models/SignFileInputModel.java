/*
 * Holds a request to sign one or more files, bound to XML as one root element. It carries the file
 * list, signature and destination paths, the certificate model, format, hash algorithm, PIN, type
 * and requester. It is built either field by field or from a SignDataInputModel, which turns a
 * data signing request into a single-file one. The constants name signature formats, embedding
 * modes and digest algorithms as exact, case-sensitive strings.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class SignFileInputModel implements Serializable {

    public static final String XADES        = "XAdES-BES";
    public static final String XADES_T      = "XAdES-T";
    public static final String XADES_C      = "XAdES-C";
    public static final String PADES        = "PAdES";
    public static final String PADES_T      = "PAdES-T";

    public static final String EMBEDDED   = "Embedded";
    public static final String DETACHED   = "Detached";

    /**
     * Written in the standard Java digest names, the same strings MessageDigest.getInstance
     * accepts.
     */
    public static final String SHA1         = "SHA-1";
    public static final String SHA256       = "SHA-256";

    private List<String> filesToSign;
    private String signatureFile;
    private String destinationFile;                                           /* path to the target file */
    private String signatureReference;
    private CertificateModel certificate;
    private String signFormat;
    private String signAlgorithm;
    private String pin;
    private String type;
    private boolean eachFileSeparately;
    private String requester;

    public SignFileInputModel() {
    }

    /**
     * The algorithm argument is stored in signAlgorithm. requester is not set here and stays null.
     * The files list is kept by reference, so later changes by the caller show in this model.
     */
    public SignFileInputModel(List<String> filesToSign, String signatureFile, String destinationFile, String signatureReference,
                              CertificateModel certificate, String signFormat, String pin, String type,
                              String algorithm, boolean eachFileSeparately) {
        this.filesToSign = filesToSign;
        this.signatureFile = signatureFile;
        this.destinationFile = destinationFile;
        this.signatureReference = signatureReference;
        this.certificate = certificate;
        this.signFormat = signFormat;
        this.signAlgorithm = algorithm;
        this.pin = pin;
        this.type = type;
        this.eachFileSeparately = eachFileSeparately;
    }

    /**
     * originalFile becomes the only entry of a new list and eachFileSeparately is set true.
     * Reference, certificate, format, algorithm, type and requester are copied from the data
     * request. signatureFile and pin stay null, and the certificate model is shared, not copied.
     */
    public SignFileInputModel(SignDataInputModel sdim, String originalFile, String destinationFile) {
        List<String> filesList = new ArrayList<>();
        filesList.add(originalFile);
        this.filesToSign = filesList;
        this.destinationFile = destinationFile;
        this.signatureReference = sdim.getSignatureReference();
        this.certificate = sdim.getCertificate();
        this.signFormat = sdim.getSignFormat();
        this.signAlgorithm = sdim.getAlgorithm();
        this.type = sdim.getSignatureType();
        this.eachFileSeparately = true;
        this.requester = sdim.getRequester();
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public List<String> getFilesToSign() {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign) {
        this.filesToSign = filesToSign;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    /**
     * Has no setter; within this class only the SignDataInputModel constructor assigns requester.
     */
    public String getRequester() {
        return requester;
    }

}
