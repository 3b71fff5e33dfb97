/*
 * Holds the built-in release version and stamp, fills static fields from a server version
 * description, and computes a BLAKE3 hex hash of a stream so a download can be checked against the
 * listed b3sum. A newer server release is detected by comparing the parsed timestamp with the
 * built-in one.
 */
package md.gov.stisc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Version interface, obtain/check version
 */
@SuppressWarnings("SpellCheckingInspection")
public final class SetupVersion {

    public static final String localVersion   = "2.4.2";
    public static final long   localTimeStamp = 1744000333;

    /**
     * Server-side values set by parseServerVersion; a key missing from the response keeps the
     * previous value, so timestamp stays 0 and never exceeds localTimeStamp.
     */
    public static long   timestamp = 0;
    public static long   fileSize = 0;
    public static String fileName;
    public static String b3sum;
    public static String version;
    public static String message;


    private SetupVersion() {
    }

    /**
     * Reads key=value lines: the key is trimmed and lowercased, the value kept as is, so "Size =
     * 1024" gives key "size" and value " 1024", whose leading space makes parseInt fail and leaves
     * fileSize unchanged. A line without '=' after the first character becomes the key itself with
     * an empty value, and unknown keys are ignored.
     */
    public static void parseServerVersion(InputStream input) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Parse line
                String key = line;
                String value = "";
                int i = line.indexOf('=');
                if (i > 0) {
                    key = line.substring(0, i).trim().toLowerCase();
                    value = line.substring(i + 1);
                }
                // Interpret line
                switch (key) {
                case "version":
                    version = value;
                    break;
                case "timestamp":
                    try {
                        // Parsed as an int, so a stamp beyond the int range is printed as an error
                        // and ignored.
                        timestamp = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        System.err.println(ex);
                    }
                    break;
                case "message":
                    message = value;
                    break;
                case "filename":
                    fileName = value;
                    break;
                case "size":
                    try {
                        fileSize = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        System.err.println(ex);
                    }
                    break;
                case "b3sum":
                    b3sum = value;
                    break;
                default:
                }
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    public static String calculateHash(InputStream input){
        // BLAKE3 digest
        Digest digest = new Blake3Digest();
        // Calculate digest
        try {
            int bytesRead;
            final byte[] buf = new byte[8192];
            // Reads until read returns 0 or -1; the method returns null if reading fails,
            // otherwise the digest as lowercase hex.
            while ((bytesRead = input.read(buf, 0, buf.length)) > 0) {
                digest.update(buf, 0, bytesRead);
            }
        } catch (IOException ex) {
            System.err.println(ex);
            return null;
        }
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result,0);
        return Hex.toHexString(result);
    }

}
