package md.cts.cryptography.certificates;

import java.util.List;

/**
 * One tab of the card window: its name (a key in translations) and the certificate policy OIDs
 * of the certificates shown in it.
 */
public final class CertificateOidInfo {

    private final String tabName;
    private final List<String> certOid;

    /**
     * The list is kept as passed, not copied, so later changes the caller makes to it show through
     * getCertOid.
     */
    public CertificateOidInfo(final String tabName, final List<String> certOid) {
        this.tabName = tabName;
        this.certOid = certOid;
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * The dotted policy OIDs of the certificates shown in the tab.
     */
    public List<String> getCertOid() {
        return certOid;
    }
}
