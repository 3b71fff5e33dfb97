/*
 * Pairs a time-stamp time with the certificate of its signer; XAdESSignatureModel reads both
 * package-private fields directly when it builds its detail list.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.Date;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public class TimeStampModel {

    Date time;
    CertificateModel signer;

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
