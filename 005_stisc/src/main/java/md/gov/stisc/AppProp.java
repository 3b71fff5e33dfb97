/*
 * Process-wide string store backed by one lazily created Properties table; the integer accessors
 * convert through the string form, so setInt followed by getInt returns the same number.
 */
package md.gov.stisc;

import java.util.Properties;

public final class AppProp {

    private static Properties prop = null;

    private AppProp() {
    }

    public static void setStr(String key, String value) {
        if (prop == null) {
            prop = new Properties();
        }
        prop.setProperty(key, value);
    }

    public static String getStr(String key) {
        if (prop == null) {
            prop = new Properties();
        }
        return prop.getProperty(key);
    }

    public static void setInt(String key, Integer value) {
        setStr(key, value.toString());
    }

    /**
     * Returns null when the key is absent or its text isn't an integer, because Integer.parseInt
     * on null or bad text throws and the exception is caught.
     */
    public static Integer getInt(String key) {
        try {
            return Integer.parseInt(getStr(key));
        } catch (Exception ex) {
            // NOP
        }
        return null;
    }

}
