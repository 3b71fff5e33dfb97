/*
 * Holds the fixed endpoints and local server settings, each read once when the class loads, so a
 * system property set after first use is ignored.
 */
package md.gov.stisc;

/**
 * Addresses the program talks to; each one may be overridden by the system property
 * "md.gov.stisc.&lt;name&gt;".
 */
public final class ConstStore {

    // Process url links
    public static final String homeUrl          = System.getProperty("md.gov.stisc.homeUrl", "http://product-home.example");
    public static final String updateBaseUrl    = System.getProperty("md.gov.stisc.updateBaseUrl", "http://setup-cdn.example/SetupFiles/");
    public static final String proxySelectorUrl = System.getProperty("md.gov.stisc.proxySelectorUrl", "https://agency.example/");
    public static final String allowedSitesUrl  = System.getProperty("md.gov.stisc.allowedSitesUrl", "http://access-update.example/DesktopSuite/accessList.jar");
    /**
     * The port in this default matches localHttpPort, but the two are read from separate
     * properties, so overriding one leaves the other unchanged.
     */
    public static final String localBaseUrl     = System.getProperty("md.gov.stisc.localBaseUrl", "http://localhost.local-app.example:18480");
    public static final String timeStampUrl     = System.getProperty("md.gov.stisc.timeStampUrl", "http://tsp.example/timestamp/");

    // Process const vars
    public static final String localHostServer  = System.getProperty("md.gov.stisc.localHostServer", "localhost.local-app.example");
    /**
     * Integer.getInteger falls back to the default when the property is missing or is not a valid
     * integer.
     */
    public static final int    localHttpPort    = Integer.getInteger("md.gov.stisc.localHttpPort", 18480);
    public static final int    localHttpsPort   = Integer.getInteger("md.gov.stisc.localHttpsPort", 18443);

    public static final String renewalUrl       = System.getProperty("md.gov.stisc.renewalUrl", "https://renewal.example/renewal/");

}
