/*
 * Registers the validation keywords and implements their handlers; each takes the row's
 * StepContext and StepSettings and returns a CheckResult. Text checks parse a snapshot of the live
 * page source with jsoup and hand expected and actual strings to CheckRunner.check. Geometry
 * checks read element positions and sizes from Selenium and compare them with numbers or with a
 * second named target. Wait steps block on WebDriverWait, screenshot steps write PNG files, and
 * diffImages compares two PNG files on disk. registerSteps has to run before any of these keywords
 * can be looked up.
 */
package unnamed;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.github.romankh3.image.comparison.ImageComparison;
import com.github.romankh3.image.comparison.ImageComparisonUtil;
import com.github.romankh3.image.comparison.model.ImageComparisonResult;
import com.github.romankh3.image.comparison.model.ImageComparisonState;
import com.github.romankh3.image.comparison.model.Rectangle;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

public class ValidationSteps {

    /**
     * Keywords are stored without spaces, so "x values bounded by" and "x values bounded by
     * element" become the distinct keys xvaluesboundedby and xvaluesboundedbyelement; a new
     * keyword must not collapse onto an existing one.
     */
    static void registerSteps() {
        StepHelpers.registerStep("text jsoup", ValidationSteps::jsoupText);
        StepHelpers.registerStep("link jsoup", ValidationSteps::jsoupLink);
        StepHelpers.registerStep("inner html jsoup", ValidationSteps::jsoupInnerHtml);

        StepHelpers.registerStep("to left of element", ValidationSteps::toLeftOfElement);
        StepHelpers.registerStep("to right of element", ValidationSteps::toRightOfElement);
        StepHelpers.registerStep("above element", ValidationSteps::aboveElement);
        StepHelpers.registerStep("below element", ValidationSteps::belowElement);

        StepHelpers.registerStep("x values bounded by", ValidationSteps::xValuesBounded);
        StepHelpers.registerStep("y values bounded by", ValidationSteps::yValuesBounded);
        StepHelpers.registerStep("x values bounded by element", ValidationSteps::xValuesBoundedByElement);
        StepHelpers.registerStep("y values bounded by element", ValidationSteps::yValuesBoundedByElement);

        StepHelpers.registerStep("wait until present", ValidationSteps::waitUntilPresent);
        StepHelpers.registerStep("wait until visible", ValidationSteps::waitUntilVisible);
        StepHelpers.registerStep("wait until clickable", ValidationSteps::waitUntilClickable);

        StepHelpers.registerStep("screenshot", ValidationSteps::takeScreenshot);
        StepHelpers.registerStep("full screenshot retina", ValidationSteps::takeFullScreenshotRetina);
        StepHelpers.registerStep("full screenshot not retina", ValidationSteps::takeFullScreenshotNotRetina);
        StepHelpers.registerStep("diff images", ValidationSteps::diffImages);
    }

    private static CheckResult jsoupText(StepContext ctx, StepSettings settings) {
        // The page source is read once, so the check sees the DOM as it is at this moment and does
        // not wait for later changes.
        Document doc = Jsoup.parse(ctx.driver().getPageSource());
        Elements el = doc.select(ctx.locator().selector());
        String expected = ctx.expectedCell();
        // The selector must match exactly one element; both zero and several matches give ERROR
        // rather than picking the first.
        if (el.size() != 1)
            return new CheckResult(ResultStatus.ERROR, "JSOUP does not recognize locator. Use text method instead");
        String actual = el.get(0).text();
        // Comparison rules and reporting are left to CheckRunner.check, with the element's visible
        // text as the actual value.
        return CheckRunner.check(ctx, settings, expected, actual, ctx.reportSettings());
    }

    private static CheckResult jsoupLink(StepContext ctx, StepSettings settings) {
        Document doc = Jsoup.parse(ctx.driver().getPageSource());
        Elements el = doc.select(ctx.locator().selector());
        String expected = ctx.expectedCell();
        if (el.size() != 1)
            return new CheckResult(ResultStatus.ERROR, "JSOUP does not recognize locator. Use text method instead");
        String actual = el.get(0).attr("href");
        if (actual == null) actual = "";
        else actual = StepHelpers.resolveUrl(ctx, actual);
        return CheckRunner.check(ctx, settings, expected, actual, ctx.reportSettings());
    }

    private static CheckResult jsoupInnerHtml(StepContext ctx, StepSettings settings) {
        Document doc = Jsoup.parse(ctx.driver().getPageSource());
        Elements el = doc.select(ctx.locator().selector());
        String expected = ctx.expectedCell();
        if (el.size() != 1)
            return new CheckResult(ResultStatus.ERROR, "JSOUP does not recognize locator. Use text method instead");
        // html() gives the element's inner markup without its own tag, so the expected cell must
        // hold only the children.
        String actual = el.get(0).html();
        return CheckRunner.check(ctx, settings, expected, actual, ctx.reportSettings());
    }

    // ——— PROXIMITY METHODS ———

    private static CheckResult toLeftOfElement(StepContext ctx, StepSettings settings) {
        // The row's target is the element being tested; the input cell names a second target in
        // ctx.targets() whose element is the reference.
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        String text = ctx.input().value();
        // An unknown name gives null and is reported as a missing input element, the same as a
        // name whose element is not on the page.
        TargetLocator baseloc = ctx.targets().map().get(text);
        // The reference is found with findElementOrNull directly, so unlike the tested element it
        // is never swapped for a shadow root.
        WebElement el2 = baseloc == null ? null : StepHelpers.findElementOrNull(ctx.driver(), baseloc.by());
        if (el2 == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        int el2Min = el2.getLocation().getX();
        int elMax = el.getLocation().getX() + el.getSize().getWidth();
        // Passes when the right edge is at or left of the reference's left edge, so touching edges
        // pass: x 10 and width 50 give 60, which passes against a left x of 60 and fails against
        // 59.
        if (elMax > el2Min) {
            String actualText = String.format("Element is not to the left of the input element\nElement 1 right x: %s\nInput element left x: %s", elMax, el2Min);
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult toRightOfElement(StepContext ctx, StepSettings settings) {
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        String text = ctx.input().value();
        TargetLocator baseloc = ctx.targets().map().get(text);
        WebElement el2 = baseloc == null ? null : StepHelpers.findElementOrNull(ctx.driver(), baseloc.by());
        if (el2 == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        int el2Max = el2.getLocation().getX() + el2.getSize().getWidth();
        int elMin = el.getLocation().getX();
        // Mirror of the left check: the left edge must be at or beyond the reference's right edge,
        // and equal values pass.
        if (elMin < el2Max) {
            String actualText = String.format("Element is not to the right of the input element\nElement 1 left x: %s\nInput element right x: %s", elMin, el2Max);
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult aboveElement(StepContext ctx, StepSettings settings) {
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        String text = ctx.input().value();
        TargetLocator baseloc = ctx.targets().map().get(text);
        WebElement el2 = baseloc == null ? null : StepHelpers.findElementOrNull(ctx.driver(), baseloc.by());
        if (el2 == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        int el2Min = el2.getLocation().getY();
        int elMax = el.getLocation().getY() + el.getSize().getHeight();
        // Page y grows downward, so "above" means the bottom edge (top y plus height) is at or
        // above the reference's top; y 100 with height 40 gives 140, passing against a top of 140
        // and failing against 139.
        if (elMax > el2Min) {
            String actualText = String.format("Element is not above the input element\nElement 1 bottom y: %s\nInput element top y: %s", elMax, el2Min);
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult belowElement(StepContext ctx, StepSettings settings) {
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        String text = ctx.input().value();
        TargetLocator baseloc = ctx.targets().map().get(text);
        WebElement el2 = baseloc == null ? null : StepHelpers.findElementOrNull(ctx.driver(), baseloc.by());
        if (el2 == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        int el2Max = el2.getLocation().getY() + el2.getSize().getHeight();
        int elMin = el.getLocation().getY();
        // The top edge must be at or below the reference's bottom edge; equal values pass.
        if (elMin < el2Max) {
            String actualText = String.format("Element is not below the input element\nElement 1 top y: %s\nInput element bottom y: %s", elMin, el2Max);
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    // ——— INCLUSION METHODS ———

    private static CheckResult xValuesBounded(StepContext ctx, StepSettings settings) {
        // Input such as "(100, 400)" loses spaces and parentheses to become "100,400", giving
        // boundary1 100 and boundary2 400. Without a comma the substring call throws, and
        // non-integer parts throw NumberFormatException; neither is caught here.
        String text = ctx.input().value().replace(" ", "").replace("(", "").replace(")", "");
        int boundary1 = Integer.parseInt(text.substring(0, text.indexOf(",")));
        int boundary2 = Integer.parseInt(text.substring(text.indexOf(",") + 1));
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        int actualMin = el.getLocation().getX();
        int actualMax = actualMin + el.getSize().getWidth();
        // The element spans its left x to left x plus width; x 120 with width 300 spans 120 to
        // 420, which is inside (100, 400) on the left but breaks boundary 2. The combined case is
        // tested first because each single branch would report only one side. Edges equal to a
        // boundary pass.
        if (actualMin < boundary1 && actualMax > boundary2) {
            // The message shows only the element's top-left location, not the computed right edge.
            String actualText = String.format("Both boundaries broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMin < boundary1) {
            String actualText = String.format("Boundary 1 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMax > boundary2) {
            String actualText = String.format("Boundary 2 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult yValuesBounded(StepContext ctx, StepSettings settings) {
        // Same parsing and decision as xValuesBounded, applied to top y and top y plus height.
        String text = ctx.input().value().replace(" ", "").replace("(", "").replace(")", "");
        int boundary1 = Integer.parseInt(text.substring(0, text.indexOf(",")));
        int boundary2 = Integer.parseInt(text.substring(text.indexOf(",") + 1));
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        int actualMin = el.getLocation().getY();
        int actualMax = actualMin + el.getSize().getHeight();
        if (actualMin < boundary1 && actualMax > boundary2) {
            String actualText = String.format("Both boundaries broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMin < boundary1) {
            String actualText = String.format("Boundary 1 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMax > boundary2) {
            String actualText = String.format("Boundary 2 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult xValuesBoundedByElement(StepContext ctx, StepSettings settings) {
        String text = ctx.input().value();
        // The input cell is a target name here, not numbers; that element's left x and left x plus
        // width become the bounds. Its lookup runs before the tested element's, so when both are
        // missing the error names the input element.
        TargetLocator baseloc = ctx.targets().map().get(text);
        WebElement el2 = baseloc == null ? null : StepHelpers.findElementOrNull(ctx.driver(), baseloc.by());
        if (el2 == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        int boundary1 = el2.getLocation().getX();
        int boundary2 = boundary1 + el2.getSize().getWidth();
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        int actualMin = el.getLocation().getX();
        int actualMax = actualMin + el.getSize().getWidth();
        // Messages echo the target name as "Input Bounds", not the pixel values derived from it.
        if (actualMin < boundary1 && actualMax > boundary2) {
            String actualText = String.format("Both boundaries broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMin < boundary1) {
            String actualText = String.format("Boundary 1 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMax > boundary2) {
            String actualText = String.format("Boundary 2 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult yValuesBoundedByElement(StepContext ctx, StepSettings settings) {
        String text = ctx.input().value();
        TargetLocator baseloc = ctx.targets().map().get(text);
        WebElement el2 = baseloc == null ? null : StepHelpers.findElementOrNull(ctx.driver(), baseloc.by());
        if (el2 == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        // Vertical counterpart: the reference element's top y and bottom edge bound the tested
        // element's top and bottom, with equal edges passing.
        int boundary1 = el2.getLocation().getY();
        int boundary2 = boundary1 + el2.getSize().getHeight();
        WebElement el = StepHelpers.findTargetElement(ctx);
        if (el == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        int actualMin = el.getLocation().getY();
        int actualMax = actualMin + el.getSize().getHeight();
        if (actualMin < boundary1 && actualMax > boundary2) {
            String actualText = String.format("Both boundaries broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMin < boundary1) {
            String actualText = String.format("Boundary 1 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        } else if (actualMax > boundary2) {
            String actualText = String.format("Boundary 2 broken\nInput Bounds: %s\nActual Bounds: %s", ctx.input().value(), el.getLocation().toString());
            String expectedText = String.format("Element is within input bounds: %s", ctx.input().value());
            return new CheckResult(ResultStatus.STANDARD_FAIL, actualText, expectedText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    // ——— WAITING METHODS ———

    private static CheckResult waitUntilVisible(StepContext ctx, StepSettings settings) {
        // The input is read as seconds and truncated, so "2.9" waits up to 2 seconds; a
        // non-numeric value throws NumberFormatException.
        long waitTime = (long) Double.parseDouble(ctx.input().value());
        WebDriverWait wait = new WebDriverWait(ctx.driver(), Duration.ofSeconds(waitTime));
        // On timeout WebDriverWait throws rather than returning, so this step never yields a
        // failing result itself; PASS comes only once the condition holds. The raw locator is
        // used, with no shadow-root handling.
        wait.until(ExpectedConditions.visibilityOfElementLocated(ctx.locator().by()));
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult waitUntilPresent(StepContext ctx, StepSettings settings) {
        long waitTime = (long) Double.parseDouble(ctx.input().value());
        WebDriverWait wait = new WebDriverWait(ctx.driver(), Duration.ofSeconds(waitTime));
        // Present means in the DOM, whether or not it is displayed; the visible or clickable steps
        // cover those cases.
        wait.until(ExpectedConditions.presenceOfElementLocated(ctx.locator().by()));
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult waitUntilClickable(StepContext ctx, StepSettings settings) {
        long waitTime = (long) Double.parseDouble(ctx.input().value());
        WebDriverWait wait = new WebDriverWait(ctx.driver(), Duration.ofSeconds(waitTime));
        // Clickable is Selenium's condition of visible and enabled.
        wait.until(ExpectedConditions.elementToBeClickable(ctx.locator().by()));
        return new CheckResult(ResultStatus.PASS, "");
    }

    // ——— SCREENSHOT METHODS ———

    private static CheckResult takeScreenshot(StepContext ctx, StepSettings settings) {
        // The capture is taken before the destination is checked, so a bad path still takes a
        // screenshot first.
        File scrFile = ((TakesScreenshot) DriverUtils.unwrap(ctx.driver())).getScreenshotAs(OutputType.FILE);
        String payload = ctx.input().value();
        // Workbook sources use the document title for the default name, other sources the sheet
        // name.
        String filename = ctx.source().isWorkbook() ? ctx.workbook().getProperties().getCoreProperties().getTitle() : ctx.sheet().getSheetName();
        File output;
        // With an empty input the file goes to output/<sanitized name>-<row>-<column>.png;
        // otherwise the input must be a path ending in lowercase ".png", and it is used as given.
        if (payload.length() == 0) {
            String target = "output/" + FileNames.sanitize(filename) + "-" + ctx.row() + "-" + ctx.column() + ".png";
            output = new File(target);
        } else if (!payload.endsWith(".png")) {
            return new CheckResult(ResultStatus.ERROR, "Input destination location must be a PNG file (example 'output/image.png')");
        } else output = new File(payload);
        try {
            // A copy failure becomes an ERROR result carrying the exception text.
            FileUtils.copyFile(scrFile, output);
        } catch (IOException e) {
            String actual = "Error creating screenshot: " + e;
            return new CheckResult(ResultStatus.ERROR, actual);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Shared by the two full-page screenshot keywords: the flag picks the shooting strategy and
     * input format, while the destination always comes from the expected cell, unlike
     * takeScreenshot which reads it from the input cell.
     */
    private static CheckResult captureScreenshot(StepContext ctx, boolean useFullScreenshot) {
        WebDriver driver = DriverUtils.unwrap(ctx.driver());
        Screenshot screenshot;
        if (useFullScreenshot) {
            // Input "(2, 2)" becomes ["2","2"]: a 2-second wait, passed to AShot as 2000 ms
            // between viewport scrolls, and a device pixel ratio of 2, with nothing cut from
            // header or footer.
            String payload = ctx.input().value().replace(" ", "").replace("(", "").replace(")", "");
            String[] screenshotOptions = payload.split(",");
            if (screenshotOptions.length != 2)
                return new CheckResult(ResultStatus.ERROR, "Error: expected input should be in format (x, y) where x = wait time before taking each screenshot and y = device pixel ratio");
            // Integer.parseInt rejects decimals here, so "(1.5, 2)" throws NumberFormatException.
            int waitTimeInSeconds = Integer.parseInt(screenshotOptions[0]);
            int devicePixelRatio = Integer.parseInt(screenshotOptions[1]);
            screenshot = new AShot()
                    .shootingStrategy(ShootingStrategies.viewportRetina(waitTimeInSeconds * 1000, 0, 0, devicePixelRatio)).takeScreenshot(driver);
        } else {
            String payload = ctx.input().value();
            if (payload.length() == 0) {
                // Without input the pasting strategy waits 100 ms between scrolls; a numeric input
                // sets that wait, truncated to whole milliseconds.
                screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportPasting(100))
                        .takeScreenshot(driver);
            } else {
                double scrollTimeout = Double.parseDouble(payload);
                screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportPasting((int) scrollTimeout))
                        .takeScreenshot(driver);
            }
        }
        String expected = ctx.expectedCell();
        File output;
        // An empty expected cell gives the same default output/ name pattern as takeScreenshot; a
        // given path must end in .png.
        if (expected.isEmpty()) {
            String filename = ctx.source().isWorkbook() ? ctx.workbook().getProperties().getCoreProperties().getTitle() : ctx.sheet().getSheetName();
            String target = "output/" + FileNames.sanitize(filename) + "-" + ctx.row() + "-" + ctx.column() + ".png";
            output = new File(target);
        } else {
            if (!expected.endsWith(".png")) {
                return new CheckResult(ResultStatus.ERROR, "Expected cell should end with .png");
            }
            output = new File(expected);
        }
        try {
            ImageIO.write(screenshot.getImage(), "PNG", output);
        } catch (IOException e) {
            String actual = "Error creating screenshot: " + e;
            return new CheckResult(ResultStatus.ERROR, actual);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult takeFullScreenshotRetina(StepContext ctx, StepSettings settings) {
        return captureScreenshot(ctx, true);
    }

    private static CheckResult takeFullScreenshotNotRetina(StepContext ctx, StepSettings settings) {
        return captureScreenshot(ctx, false);
    }

    private static CheckResult diffImages(StepContext ctx, StepSettings settings) {
        // Expected cell "(base.png, new.png)" is stripped to "base.png,new.png" and split, so the
        // first name is the reference image and the second the one under test. Spaces are removed
        // everywhere, so file names cannot contain spaces.
        String[] filenames = ctx.expectedCell().replace("(", "").replace(")", "").replace(" ", "").split(",");
        if (filenames.length != 2)
            return new CheckResult(ResultStatus.ERROR, "Expected cell should be in format (expected.png, actual.png)");
        String actualFile = filenames[1];
        String expectedFile = filenames[0];
        if (expectedFile.endsWith(" ")) expectedFile = expectedFile.substring(0, expectedFile.length() - 1);
        if (actualFile.startsWith(" ")) actualFile = actualFile.substring(1);
        if (!actualFile.endsWith(".png") || !expectedFile.endsWith(".png"))
            return new CheckResult(ResultStatus.ERROR, "Expected cell should be in format (expected.png, actual.png)");

        // The diff image is named from both inputs with every ".png" removed: base.png and new.png
        // give output/ plus the sanitized form of "base vs new", then ".png".
        String resultPath = "output/" + FileNames.sanitize((expectedFile + " vs " + actualFile).replace(".png", "")).concat(".png");
        File result = new File(resultPath);
        ImageComparison comparison = new ImageComparison(expectedFile, actualFile);
        String payload = ctx.input().value();
        // With no JSON options the defaults are threshold 10, rectangle line width 3, minimum
        // rectangle 5 and pixel tolerance 0.2. With JSON, the line width is not set here at all.
        if (payload.isEmpty()) {
            comparison.setThreshold(10);
            comparison.setRectangleLineWidth(3);
            comparison.setMinimalRectangleSize(5);
            comparison.setPixelToleranceLevel(0.2);
        } else {
            // Options are a JSON object with keys "threshold", "minimum rectangle size", "pixel
            // tolerance level" and "excluded areas"; missing keys keep the no-option defaults, and
            // invalid JSON throws out of this method.
            JSONObject options = new JSONObject(payload);
            // Numbers are read as doubles and truncated, so a threshold of 12.7 becomes 12.
            comparison.setThreshold((int) options.optDouble("threshold", 10));
            comparison.setMinimalRectangleSize((int) options.optDouble("minimum rectangle size", 5));
            comparison.setPixelToleranceLevel(options.optDouble("pixel tolerance level", 0.2));
            String rectanglesString = options.optString("excluded areas").replace(" ", "").replace("(", "").replace(")", "");
            if (!rectanglesString.isEmpty()) {
                // Excluded areas look like "(0,0,100,50) & (200,200,300,250)"; after stripping,
                // '&' separates rectangles and commas separate minX, minY, maxX, maxY, so this
                // example yields two rectangles.
                String[] rectangleList = rectanglesString.split("&");
                List<Rectangle> rectangles = new ArrayList<>();
                for (String rect : rectangleList) {
                    String[] coords = rect.split(",");
                    // One malformed rectangle aborts the whole step with ERROR before any
                    // comparison runs; non-integer coordinates throw NumberFormatException
                    // instead.
                    if (coords.length != 4)
                        return new CheckResult(ResultStatus.ERROR, "Excluded areas formatting error: Must be in format (minX, minY, maxX, maxY) or (minX, minY, maxX, maxY) & (minX, minY, maxX, maxY) & ... & (minX, minY, maxX, maxY)");
                    Rectangle newRect = new Rectangle(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]), Integer.parseInt(coords[3]));
                    rectangles.add(newRect);
                }
                // Excluded areas are also drawn onto the result image, in a fixed colour.
                comparison.setDrawExcludedRectangles(true);
                comparison.setExcludedRectangleColor(new Color(0, 150, 150));
                comparison.setExcludedAreas(rectangles);
            }
        }
        comparison.setDestination(result);
        // The comparison state decides the result: a size mismatch is ERROR, a pixel mismatch is
        // STANDARD_FAIL with the diff file path in the message, and any other state is PASS.
        ImageComparisonResult comparisonResult = comparison.compareImages();
        ImageComparisonState outcome = comparisonResult.getImageComparisonState();
        if (outcome == ImageComparisonState.SIZE_MISMATCH) {
            // saveImage is called only in the two failing branches, writing the comparison output
            // to the result path.
            ImageComparisonUtil.saveImage(result, comparisonResult.getResult());
            String expectedText = "Images are the same";
            return new CheckResult(ResultStatus.ERROR, "Error: Images are different sizes. We only compare images of the same size.", expectedText);
        } else if (outcome == ImageComparisonState.MISMATCH) {
            ImageComparisonUtil.saveImage(result, comparisonResult.getResult());
            String expectedText = "Images are the same";
            return new CheckResult(ResultStatus.STANDARD_FAIL, "Differences found: result file is " + resultPath, expectedText);
        }
        return new CheckResult(ResultStatus.PASS, "");
    }
}
