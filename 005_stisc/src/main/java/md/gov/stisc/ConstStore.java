package md.gov.stisc;

public final class ConstStore {

    // Process url links
    public static final String homeUrl          = "http://product-home.example";
    public static final String updateBaseUrl    = "http://setup-cdn.example/SetupFiles/";
    public static final String proxySelectorUrl = "https://agency.example/";
    public static final String allowedSitesUrl  = "http://access-update.example/DesktopSuite/accessList.jar";
    public static final String localBaseUrl     = "http://localhost.local-app.example:18480";
    public static final String timeStampUrl     = "http://tsp.example/timestamp/";

    // Process const vars
    public static final String localHostServer  = "localhost.local-app.example";
    public static final int    localHttpPort    = 18480;
    public static final int    localHttpsPort   = 18443;

    public static final String renewalUrl       = "https://renewal.example/renewal/";

}
