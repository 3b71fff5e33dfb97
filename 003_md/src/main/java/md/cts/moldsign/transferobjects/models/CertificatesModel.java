/*
 * Wraps a list of CertificateModel results under one XML root. The collection constructor copies
 * into a fresh ArrayList, so later changes to the caller's collection do not show here, while the
 * getter and setter share the list itself.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CertificatesModel implements Serializable, WorkResult {

    public CertificatesModel() {
        certificateModel = new ArrayList<>();
    }

    public CertificatesModel(Collection<CertificateModel> certificates) {
        certificateModel = new ArrayList<>(certificates);
    }

    private List<CertificateModel> certificateModel;

    public List<CertificateModel> getCertificateModel() {
        return certificateModel;
    }

    public void setCertificateModel(List<CertificateModel> certificateModel) {
        this.certificateModel = certificateModel;
    }
}
