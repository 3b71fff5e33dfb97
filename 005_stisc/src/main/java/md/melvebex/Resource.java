package md.melvebex;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images shipped on the class path.
 */
public final class Resource {
    private static final Logger logger = LoggerFactory.getLogger(Resource.class);

    private Resource() {
    }

    /**
     * @param path absolute class path name, e.g. "/applogo.png"
     * @return the loaded image, or null when the resource is missing or unreadable
     */
    public static Image getImage(String path) {
        // A leading "/" resolves from the class path root; without it the name is relative to
        // md/melvebex.
        URL url = Resource.class.getResource(path);
        if (url == null) {
            logger.warn("Missing image resource {}", path);
            return null;
        }
        try {
            // ImageIO.read also returns null when no reader supports the format.
            return ImageIO.read(url);
        } catch (IOException ex) {
            logger.warn("Cannot read image resource {}", path, ex);
            return null;
        }
    }
}
