/*
 * Holds a request to sign inline data: the data, its content type, hash algorithm, signature
 * format, reference and type, the chosen certificate, plus requester and callback details.
 * SignFileInputModel's conversion constructor copies several of these into a file signing request.
 * Fields added here reach that request only if that constructor copies them too.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignDataInputModel {

    /**
     * Plain format name with no profile suffix, unlike SignFileInputModel.XADES, which is
     * XAdES-BES, so the two constants never compare equal.
     */
    public static final String XADES = "XAdES";

    /**
     * Content type names matched as exact strings. They differ in capitalisation, so, for example,
     * pdf does not equal PDF.
     */
    public static final String binary = "Binary";
    public static final String text = "Тext";
    public static final String xml = "xml";
    public static final String pdf = "pdf";

    /* Data for sign */
    private String data;
    /* Content type */
    private String contentType;
    /* Algorithm of hash */
    private String algorithm;
    /* Signature format */
    private String signFormat;
    /**
     * Copied as is into SignFileInputModel by its conversion constructor, like the certificate,
     * format, algorithm, type and requester.
     */
    private String signatureReference;
    /* Type of the signature */
    private String signatureType;
    /* Certificate selected for signing */
    private CertificateModel certificate;

    /* Name of the requester subject*/
    private String requester;
    /* BackURL for the response */
    private String httpCallBackURL;
    /* ID to use in the callback response */
    private String httpCallBackID;


    public SignDataInputModel() {
    }

    /**
     * Sets only the signing fields. requester and both callback fields stay null until their
     * setters run, and no value is checked.
     */
    public SignDataInputModel(String data, String contentType, String algorithm, String signFormat,
                              String signatureReference, String signatureType,
                              CertificateModel certificate, String pin) {
        this.data = data;
        this.contentType = contentType;
        this.algorithm = algorithm;
        this.signFormat = signFormat;
        this.signatureReference = signatureReference;
        this.signatureType = signatureType;
        this.certificate = certificate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getHttpCallBackURL() {
        return httpCallBackURL;
    }

    public void setHttpCallBackURL(String httpCallBackURL) {
        this.httpCallBackURL = httpCallBackURL;
    }

    public String getHttpCallBackID() {
        return httpCallBackID;
    }

    public void setHttpCallBackID(String httpCallBackID) {
        this.httpCallBackID = httpCallBackID;
    }
}
