package unnamed;

import java.awt.image.BufferedImage;

/** The outcome of an image comparison and its diff image (the actual image on a size mismatch). */
public record ComparisonResult(ComparisonOutcome outcome, BufferedImage diffImage) {
}
