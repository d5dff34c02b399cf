package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class ImageUtils {

    /** Writes the image as a PNG file, making its folder first. */
    static void writeImage(File file, BufferedImage image) {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(image, "PNG", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
