package md.cts.moldsign.msccm.properties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads &lt;category&gt;.properties from the agent's config folder, so settings made in the agent
 * (e.g. the language) apply to this application too.
 */
public final class PropertiesLoader {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

    /**
     * A missing or unreadable file gives empty Properties.
     */
    public static Properties getProperties(String category) {
        Properties props = new Properties();
        // For category "app" this reads <appDataDirectory>/config/app.properties. The category
        // becomes part of the file name as given.
        Path file = Paths.get(Single.appDataDirectory, "config", category + ".properties");

        if (Files.isReadable(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                // After a read error the returned Properties may still hold the entries read
                // before it.
                logger.error("", ex);
            }
        }

        return props;
    }
}
