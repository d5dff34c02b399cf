package unnamed;

import java.awt.image.BufferedImage;

/** A whole-page screenshot. */
public record Screenshot(BufferedImage image) {

    BufferedImage getImage() { return image; }
}
