/*
 * Table model for a certificate picker with five columns: a key icon, subject name, issuer name,
 * validity period and provider id. It keeps its own copy of the certificate list; setCerts
 * replaces the contents, moves MSCSP-provider certificates to the end and notifies the table,
 * while getValueAt derives each cell from the certificate at that row.
 */
package md.cts.moldsign.msccm.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.melvebex.Resource;

/**
 * display Name, Issuer, Certificate validation period, Provider
 */
public class CustomCertificatePopupTableModel extends AbstractTableModel {

    private final String[] columnNames = {"", "Name", "Issuer", "Validity period", "Provider"};
    private List<CertificateModel> certs = null;

    public CustomCertificatePopupTableModel(Collection<CertificateModel> certs) {
        // Copied so that clearing in setCerts never alters the caller's collection; this initial
        // list is left unsorted.
        this.certs = new ArrayList<>(certs);
    }

    /**
     * The cast throws for any Principal that is not an iaik Name, and a null p gives "". A name
     * with CN "A" and O "B" yields "A (B)", while an empty or absent CN falls back to the
     * organization alone.
     */
    public static String getNameFromDN(Principal p) {
        String name = "";

        Name n = (Name) p;

        if (n != null) {
            name = n.getRDN(ObjectID.commonName);

            if (name != null && !"".equals(name)) {
                name = name + " (" + n.getRDN(ObjectID.organization) + ")";
            } else {
                name = n.getRDN(ObjectID.organization);
            }
        }

        return name;
    }

    public void setCerts(Collection<CertificateModel> certs) {
        this.certs.clear();
        this.certs.addAll(certs);

        // Two MSCSP entries compare as equal, so they too keep their input order.
        Collections.sort(this.certs, new Comparator<CertificateModel>() {
            @Override
            public int compare(CertificateModel o1, CertificateModel o2) {
                if ("MSCSP".equals(o1.getProviderId()) && !"MSCSP".equals(o2.getProviderId())) {
                    return 1;
                }

                if ("MSCSP".equals(o2.getProviderId()) && !"MSCSP".equals(o1.getProviderId())) {
                    return -1;
                }

                return 0;
            }
        });

        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return certs.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        CertificateModel cert = certs.get(row);

        Object retVal = null;

        switch (col) {
            case 0:

                // The icon shows whether a private key is available for this certificate.
                retVal = cert.isPrivateKeyPresent()
                    ? new ImageIcon(Resource.getImage("/icon_certificate.png"))
                    : new ImageIcon(Resource.getImage("/icon_certificate_no_key.png"));

                break;

            case 1:
                retVal = getNameFromDN(cert.getCertificate().getSubjectDN());

                break;

            case 2:
                retVal = getNameFromDN(cert.getCertificate().getIssuerDN());

                break;

            case 3:
                // Shows "notBefore - notAfter", each in the default locale's medium date and time
                // format.
                retVal = formatDate(cert.getCertificate().getNotBefore()) + " - " + formatDate(cert.getCertificate().getNotAfter());

                break;

            case 4:
                retVal = cert.getProviderId();

                break;

            default:
                break;
        }

        return retVal;
    }

    private String formatDate(Date d) {
        // The locale is read at each call, so it follows the default set at startup.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(d);
    }

    /**
     * The row index is in this model's order, that is, after the setCerts sort.
     */
    public CertificateModel getCertificateAt(int selectedRow) {
        return certs.get(selectedRow);
    }

    public boolean isEmpty() {
        return certs.isEmpty();
    }
}
