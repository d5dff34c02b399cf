/*
 * Shared helpers for the keyword step handlers. They store each handler in KeywordActions.handlers
 * under a normalized keyword, and find elements without throwing when nothing matches. They also
 * build a word-level diff for failure text, resolve relative URLs against the source's base URL,
 * and pause or test numbers. None of them holds state; lookup and URL resolution read everything
 * from the StepContext passed in.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;

public class StepHelpers {

    static void registerStep(String keyword, BiFunction<StepContext, StepSettings, CheckResult> handler) {
        // Keys lose case and spaces, so "Inner HTML jsoup" and "innerhtmljsoup" collide on the
        // same entry.
        keyword = keyword.toLowerCase().replace(" ", "");
        KeywordActions.handlers.put(keyword, handler);
    }

    static WebElement findTargetElement(StepContext ctx) {
        WebDriver driver = ctx.driver();
        By by = ctx.locator().by();
        // For a "shadowdom" locator, the returned element is the host's shadow root, reached
        // through JavaScript, not the host itself. Null when nothing matches.
        if (ctx.locator().type().equalsIgnoreCase("shadowdom")) {
            WebElement shadowHost = findElementOrNull(driver, by);
            if (shadowHost == null) return null;
            return (WebElement) ((JavascriptExecutor) driver)
                    .executeScript("return arguments[0].shadowRoot", shadowHost);
        } else {
            return findElementOrNull(driver, by);
        }
    }

    /** The first element the locator matches, or null when none does. */
    static WebElement findElementOrNull(WebDriver driver, By by) {
        return driver.findElements(by).stream().findFirst().orElse(null);
    }

    public static String diffText(String expected, String actual) {
        try {
            DiffRowGenerator diff = DiffRowGenerator
                    .create()
                    .showInlineDiffs(true)
                    .inlineDiffByWord(true)
                    .lineNormalizer(Function.identity())
                    .equalizer((a, b) -> a.replaceAll("\\s+", "").equalsIgnoreCase(b.replaceAll("\\s+", "")))
                    .newTag((b) -> "**")
                    .oldTag((b) -> "**")
                    .build();

            List<DiffRow> diffChanges = diff.generateDiffRows(Collections.singletonList(expected), Collections.singletonList(actual));
            expected = diffChanges.get(0).getOldLine();
            actual = diffChanges.get(0).getNewLine();

            return "Expected: " + expected + "\n"
                    + "Actual: " + actual + "\n";
        } catch (Exception e) {
            // Any failure in building or running the diff is reported as the exception text
            // instead of a diff.
            return e.toString();
        }
    }

    static void sleepSeconds(int secs) {
        try {
            TimeUnit.SECONDS.sleep(secs);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early; it is printed, not rethrown.
            e.printStackTrace();
        }
    }

    static String resolveUrl(StepContext ctx, String url) {
        String resolvedUrl = url;
        String baseUrl = ctx.source().baseUrl();
        // Only these three prefixes are rewritten: each is dropped and the rest is appended to
        // baseUrl, e.g. base "root/" with "./a/b" gives "root/a/b". Other values, absolute URLs
        // included, come back unchanged.
        if (resolvedUrl.startsWith("/")) {
            resolvedUrl = baseUrl + resolvedUrl.substring(1);
        } else if (resolvedUrl.startsWith("./")) {
            resolvedUrl = baseUrl + resolvedUrl.substring(2);
        } else if (resolvedUrl.startsWith("domain/")) {
            resolvedUrl = baseUrl + resolvedUrl.substring("domain/".length());
        }
        return resolvedUrl;
    }

    static boolean isNumeric(String value) {
        try {
            // Anything Double.parseDouble accepts counts, such as "1e3" or " 2.5 "; a null value
            // throws inside the try and yields false.
            Double.parseDouble(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
