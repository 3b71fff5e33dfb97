/*
 * Describes one XAdES signature: its id, signer certificate, signing time, optional time stamp,
 * signed references, nested counter-signatures and format. Most members are plain accessors.
 * getSignatureDetails flattens the signer, format, type, id and times into an ordered list of
 * CertificateDetailsModel entries, reading TimeStampModel's fields directly.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.WorkResult;

@XmlRootElement
public class XAdESSignatureModel implements WorkResult {
    private String id;
    private CertificateModel signer;
    /**
     * Starts as "XAdES" and keeps that value unless setType replaces it.
     */
    private String type = "XAdES";
    private Date timeSigned;
    private TimeStampModel timestamp;
    private List<SigningReferenceModel> references;
    /**
     * Counter-signatures use this same type, so each one can carry its own counter-signatures,
     * forming a tree.
     */
    private List<XAdESSignatureModel> counterSignatures;
    private String signatureFormat;

    public String getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(String signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public String getType() {
        return type;

    }

    public void setType(String type) {
        this.type = type;
    }

    public List<XAdESSignatureModel> getCounterSignatures() {
        return counterSignatures;
    }

    public void setCounterSignatures(List<XAdESSignatureModel> counterSignatures) {
        this.counterSignatures = counterSignatures;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SigningReferenceModel> getReferences() {
        return references;
    }

    public void setReferences(List<SigningReferenceModel> references) {
        this.references = references;
    }

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }

    public Date getTimeSigned() {
        return timeSigned;
    }

    public void setTimeSigned(Date timeSigned) {
        this.timeSigned = timeSigned;
    }

    public TimeStampModel getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeStampModel timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Delegates to signer, so toString, including implicit string concatenation, throws
     * NullPointerException while signer is null.
     */
    @Override
    public String toString() {
        return signer.toString();
    }

    /**
     * Requires signer, its subject DN and timeSigned to be non-null, otherwise
     * NullPointerException. Entries always come in the order Format, Type, Signer, id, Time
     * Signed, followed by the two time-stamp entries only when timestamp is set. Format, type and
     * id may be null and are passed through unchanged.
     */
    public List<CertificateDetailsModel> getSignatureDetails() {
        List<CertificateDetailsModel> cdml = new ArrayList<>();
        String signerDN = signer.getSubjectDN();
        // One DN component per line for the detailed view
        StringBuilder sb = new StringBuilder();
        // Splitting on every comma and appending a newline after each piece turns "CN=A, O=B" into
        // "CN=A\n O=B\n": spaces after commas are kept and the text ends with a newline.
        for (String dnEntry : signerDN.split(",")) {
            sb.append(dnEntry).append("\n");
        }
        cdml.add(new CertificateDetailsModel("Format", "sdm.format", signatureFormat, signatureFormat));
        cdml.add(new CertificateDetailsModel("Type", "sdm.type", type, type));
        // The first value is the one-line signer.toString(), the second the multi-line DN built
        // above.
        cdml.add(new CertificateDetailsModel("Signer", "sdm.signer", signer.toString(), sb.toString()));
        cdml.add(new CertificateDetailsModel("id", "sdm.id", id, id));
        cdml.add(new CertificateDetailsModel("Time Signed", "sdm.time_signed", timeSigned.toString(), timeSigned.toString()));

        if (timestamp != null) {
            // With a time stamp present, its signer and time must also be non-null, or the next
            // two lines throw NullPointerException.
            CertificateModel timestampAuthority = timestamp.signer;
            cdml.add(new CertificateDetailsModel("Time Stamp Authority", "sdm.time_stamp_authority", timestampAuthority.getSubjectDN(), timestampAuthority.getCertificate().toString(true)));
            cdml.add(new CertificateDetailsModel("Time Stamp Time", "sdm.time_stamp_time", timestamp.time.toString(), timestamp.time.toString()));
        }

        return cdml;
    }
}
