package unnamed;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

import com.github.romankh3.image.comparison.ImageComparison;
import com.github.romankh3.image.comparison.model.Rectangle;

/**
 * Compares an expected and an actual PNG file with romankh3's ImageComparison. The settings are
 * kept until compare(), since the images are blurred first when a blur radius is set.
 */
public class ImageComparator {

    private final BufferedImage expected;
    private final BufferedImage actual;
    private int blurRadius;
    private Function<ImageComparison, ImageComparison> settings = Function.identity();

    ImageComparator(String expectedPath, String actualPath) {
        expected = read(expectedPath);
        actual = read(actualPath);
    }

    void setThreshold(int threshold) { settings = settings.andThen(c -> c.setThreshold(threshold)); }

    void setMinimumRectangleSize(int size) { settings = settings.andThen(c -> c.setMinimalRectangleSize(size)); }

    void setPixelTolerance(double tolerance) { settings = settings.andThen(c -> c.setPixelToleranceLevel(tolerance)); }

    void setExclusionsEnabled(boolean enabled) { settings = settings.andThen(c -> c.setDrawExcludedRectangles(enabled)); }

    void setExclusionColor(Color color) { settings = settings.andThen(c -> c.setExcludedRectangleColor(color)); }

    void setOutputFile(File file) { settings = settings.andThen(c -> c.setDestination(file)); }

    void setExcludedAreas(List<ExcludedArea> areas) {
        List<Rectangle> rectangles = areas.stream().map(a -> new Rectangle(a.minX(), a.minY(), a.maxX(), a.maxY())).toList();
        settings = settings.andThen(c -> c.setExcludedAreas(rectangles));
    }

    /** Both images are blurred with a (2r+1)-square box kernel before they are compared. */
    void setBlurRadius(int blurRadius) { this.blurRadius = blurRadius; }

    ComparisonResult compare() {
        var result = settings.apply(new ImageComparison(blur(expected), blur(actual))).compareImages();
        return new ComparisonResult(ComparisonOutcome.valueOf(result.getImageComparisonState().name()), result.getResult());
    }

    private BufferedImage blur(BufferedImage image) {
        if (blurRadius == 0) return image;
        int side = 2 * blurRadius + 1;
        float[] weights = new float[side * side];
        Arrays.fill(weights, 1f / weights.length);
        return new ConvolveOp(new Kernel(side, side, weights), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
    }

    private static BufferedImage read(String path) {
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) throw new IOException("Not an image: " + path);
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
