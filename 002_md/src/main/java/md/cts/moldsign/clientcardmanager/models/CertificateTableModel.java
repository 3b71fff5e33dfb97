/*
 * Turns a list of card certificates into a four-column Swing table: an icon showing whether the
 * private key is present, the subject name, the issuer name and the validity period. The model
 * keeps the list it was given rather than a copy of it. setCerts refills that same list in place
 * and then notifies listeners, and getCertificateAt maps a row back to the certificate behind it.
 */
package md.cts.moldsign.clientcardmanager.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.security.Principal;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.melvebex.Resource;

/**
 * Table model whose row index is the index into the certificate list, for display and for
 * selection lookup alike.
 */
public class CertificateTableModel extends AbstractTableModel {

    /**
     * Column order here must match the case numbers in getValueAt; the icon column has an empty
     * header.
     */
    private final String[] columnNames = {"", "Name", "Issuer", "Validity period"};
    private final List<CertificateFull> certs;

    /**
     * The caller's list is kept as is, so it must be mutable for setCerts to work.
     */
    public CertificateTableModel(List<CertificateFull> certs) {
        this.certs = certs;
        this.fireTableDataChanged();
    }

    /**
     * Clears and refills the held list instead of replacing it, so the list stays the one passed
     * to the constructor.
     */
    public void setCerts(Collection<CertificateFull> certs) {
        this.certs.clear();
        this.certs.addAll(certs);
        this.fireTableDataChanged();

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
        // A row outside 0..size-1 throws from List.get; rows and columns come from the counts
        // reported above.
        CertificateFull cert = certs.get(row);
        Object retVal = null;

        switch (col) {
            case 0:
                // The image is loaded and wrapped in a new icon on every call, once per painted
                // cell.
                retVal = cert.isPrivateKeyPresent() ? new ImageIcon(Resource.getImage("/icon_certificate.png")) : new ImageIcon(Resource.getImage("/icon_certificate_no_key.png"));
                break;
            case 1:
                retVal = getNameFromDN(cert.getCert().getSubjectDN());
                break;
            case 2:
                retVal = getNameFromDN(cert.getCert().getIssuerDN());
                break;
            case 3:
                // Both ends use the default-locale medium date-time style, giving a single string
                // such as "start - end" with a spaced dash between them.
                retVal = formatDate(cert.getCert().getNotBefore()) + " - " + formatDate(cert.getCert().getNotAfter());
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * The principal must be an IAIK Name, because the cast fails for any other Principal type; a
     * null principal yields the empty string.
     */
    private String getNameFromDN(Principal principal) {
        String name = "";

        Name dn = (Name) principal;

        if (dn != null) {
            // For a DN with CN "A" and O "B" this yields "A (B)"; with no CN or an empty CN, only
            // the organization value is returned.
            name = dn.getRDN(ObjectID.commonName);

            // Prefer "CN (O)", fall back to the organization alone
            if (name != null && !name.isEmpty()) {
                name = name + " (" + dn.getRDN(ObjectID.organization) + ")";
            } else {
                name = dn.getRDN(ObjectID.organization);
            }
        }

        return name;

    }

    /**
     * Builds a new formatter on each call, so a change to the default locale shows up on the next
     * repaint.
     */
    private String formatDate(Date d) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(d);
    }

    /**
     * The index is applied directly to the model's list, so it must be a model row index.
     */
    public CertificateFull getCertificateAt(int selectedRow) {
        return certs.get(selectedRow);
    }

    public boolean isEmpty() {
        return certs.isEmpty();
    }

}
