/*
 * Wraps exactly one CertificateModel so it can be returned as a WorkResult and bound by JAXB as a
 * root element; both constructors and the setter only store the given reference, which may be
 * null.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SingleCertificatesModel implements Serializable, WorkResult {
    private CertificateModel certificateModel;

    public SingleCertificatesModel() {
    }

    public SingleCertificatesModel(CertificateModel certificateModel) {
        this.certificateModel = certificateModel;
    }

    public CertificateModel getCertificateModel() {
        return certificateModel;
    }

    public void setCertificateModel(CertificateModel certificateModel) {
        this.certificateModel = certificateModel;
    }
}
