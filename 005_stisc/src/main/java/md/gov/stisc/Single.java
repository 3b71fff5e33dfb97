/*
 * Detects the operating system and resolves the temporary and data directories from system
 * properties, printing each value to standard error. init must run before the OS flags or
 * directories are read, since until then they are false or unset.
 */
package md.gov.stisc;

import java.io.File;

/**
 * Global input params init
 */
public final class Single {

    public static boolean isWindows = false;
    public static boolean isLinux   = false;
    public static boolean isMac     = false;

    // Defaults
    public static String appDataDirectory = ".moldsign/Server";

    public static String appTempDir;

    private Single() {
    }

    public static void init() {
        System.err.println("version="+SetupVersion.localVersion);
        System.err.println("localTimestamp="+SetupVersion.localTimeStamp);

        String os = System.getProperty("os.name");
        System.err.println("os=" + os);

        String userHomeDir = System.getProperty("user.home");
        System.err.println("userHomeDir=" + userHomeDir);

        if (os != null && !os.isEmpty()) {
            os = os.toLowerCase();
            // Prefix match on the lowercased name, so "Windows 11" sets isWindows; a name that
            // matches none leaves every flag false.
            if (os.startsWith("windows")) {
                isWindows = true;
            } else if (os.startsWith("linux")) {
                isLinux = true;
            } else if (os.startsWith("mac")) {
                isMac = true;
            }
        }

        // Temp folder
        appTempDir = System.getProperty("MoldSign.TempDir");
        System.err.println("appTempDir=" + appTempDir);
        // Falls back to the user home when the property is unset or empty.
        if (appTempDir == null || appTempDir.isEmpty()) {
            appTempDir = userHomeDir;
        }

        // Var folder
        String homeDir = System.getProperty("md.cts.moldsign.home_dir");
        System.err.println("homeDir=" + homeDir);

        // Precedence is the home_dir property, then user.home plus .moldsign/Server, then the
        // relative default above.
        if (homeDir != null && !homeDir.isEmpty()) {
            appDataDirectory = homeDir;
        } else if (userHomeDir != null && !userHomeDir.isEmpty()) {
            appDataDirectory = userHomeDir + File.separator + ".moldsign" + File.separator + "Server";
        }
        System.err.println("appDataDirectory=" + appDataDirectory);
    }


}
