/*
 * Fetches the allowed-sites jar over HTTP on a background thread and saves it in the app data
 * cache. Its patterns are published only after JarChecker accepts the saved file. Every failure is
 * logged and returns early, which leaves the previously published list in place, or null before
 * the first success.
 */
package md.cts.moldsign.clientcardmanager.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import md.cts.pkcs11.global.JarChecker;
import md.gov.stisc.ConstStore;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List of web site origins (Java regexes matched against the whole Origin header) allowed to use
 * sign/data. It comes from a signed jar downloaded from ConstStore.allowedSitesUrl; the jar holds
 * the entry "accessList.txt" with one pattern per line, blank lines and "#" lines ignored.
 */
public final class AllowedSites {

    private static final Logger logger = LoggerFactory.getLogger(AllowedSites.class);

    private static final String listEntry = "accessList.txt";

    /**
     * Null until a jar that passes JarChecker has been read.
     */
    private static volatile List<String> allowedUrlList = null;

    private AllowedSites() {
    }

    /**
     * Callers get null until the first download succeeds. After that they get an unmodifiable
     * list, which later downloads replace as a whole.
     */
    public static List<String> getAllowedUrlList() {
        return allowedUrlList;
    }

    public static void startDownloadAllowedUrl() {
        // Returns at once. The download runs on its own thread, so the list stays null or old
        // until that thread finishes.
        Thread th = new Thread(AllowedSites::downloadAllowedUrl);
        th.start();
    }

    static void downloadAllowedUrl() {
        // Each run overwrites this same cache file, so after a successful copy the file that is
        // checked and read is the one just downloaded.
        File jarFile = new File(Single.appDataDirectory.concat("/cache/accessList.jar"));
        HttpURLConnection con = null;
        try {
            URL url = new URL(ConstStore.allowedSitesUrl);
            con = (HttpURLConnection) url.openConnection();
            // Skips any URL cache, so each run fetches the jar from the server.
            con.setUseCaches(false);
            int status = con.getResponseCode();
            // A status other than 200 ends the run without touching the cache file.
            if (status != HttpURLConnection.HTTP_OK) {
                logger.error("allowed sites status: {}", status);
                return;
            }
            // The cache directory may not exist yet. If it cannot be made, Files.copy throws and
            // the catch below logs it.
            jarFile.getParentFile().mkdirs();
            try (InputStream in = con.getInputStream()) {
                Files.copy(in, jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            logger.error("", ex);
            return;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // The check runs on the saved file before any entry is read, so entries are read only from
        // a jar that JarChecker accepted.
        if (!JarChecker.checkJar(jarFile.getPath())) {
            logger.error("allowed sites jar refused: {}", jarFile);
            return;
        }

        List<String> list = new ArrayList<>();
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry entry = jar.getJarEntry(listEntry);
            if (entry == null) {
                logger.error("no {} in {}", listEntry, jarFile);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    list.add(line);
                }
            }
        } catch (IOException ex) {
            logger.error("", ex);
            return;
        }
        // A single volatile write publishes the finished list, so readers on other threads see
        // either the old list or the complete new one.
        allowedUrlList = Collections.unmodifiableList(list);
        logger.info("allowed sites: {}", allowedUrlList);
    }
}
