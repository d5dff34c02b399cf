/*
 * Maps keyword phrases from test steps to static handler methods and implements each handler with
 * Selenium WebDriver. Every handler takes the same StepContext and StepSettings and returns a
 * CheckResult. Action handlers drive the browser and return PASS with an empty message, while
 * check handlers read a value from the page and pass the expected and actual strings to
 * CheckRunner.check. Element-based handlers locate their element through
 * StepHelpers.findTargetElement and return an ERROR result when it comes back null. Free-form
 * input comes from context.getParams().getValue(), and the expected value for a check comes from
 * context.expectedCell().
 */
package unnamed;

import java.util.HashMap;
import java.util.Set;
import java.util.function.BiFunction;

import org.openqa.selenium.Alert;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

public class KeywordActions {

    /**
     * Public, static and shared by every caller; its value is replaced, not cleared, each time
     * registerKeywords runs.
     */
    public static HashMap<String, BiFunction<StepContext, StepSettings, CheckResult>> handlers;

    public static void registerKeywords() {
        // A fresh empty map is created on each run, so any entries put into it before this call
        // are dropped.
        handlers = new HashMap<>();

        // The quoted phrases are the keywords used as lookup keys, so renaming one changes what
        // test steps must say; each method reference matches the BiFunction shape of the handlers
        // map.
        StepHelpers.registerStep("delay", KeywordActions::delay);
        StepHelpers.registerStep("home", KeywordActions::home);
        StepHelpers.registerStep("go to url", KeywordActions::goToUrl);
        StepHelpers.registerStep("scroll", KeywordActions::scroll);
        StepHelpers.registerStep("scroll to bottom", KeywordActions::scrollToBottom);
        StepHelpers.registerStep("scroll to element", KeywordActions::scrollToElement);
        StepHelpers.registerStep("link", KeywordActions::link);
        StepHelpers.registerStep("current url", KeywordActions::currentUrl);
        StepHelpers.registerStep("click", KeywordActions::click);
        StepHelpers.registerStep("text", KeywordActions::text);
        StepHelpers.registerStep("page source", KeywordActions::pageSource);
        StepHelpers.registerStep("text formatted", KeywordActions::textFormatted);
        StepHelpers.registerStep("location", KeywordActions::location);
        StepHelpers.registerStep("size", KeywordActions::size);
        StepHelpers.registerStep("is displayed", KeywordActions::isDisplayed);
        StepHelpers.registerStep("is selected", KeywordActions::isSelected);
        StepHelpers.registerStep("is enabled", KeywordActions::isEnabled);
        StepHelpers.registerStep("send keys to element", KeywordActions::sendKeysToElement);
        StepHelpers.registerStep("dropdown by text", KeywordActions::dropdownByText);
        StepHelpers.registerStep("dropdown by index", KeywordActions::dropdownByIndex);
        StepHelpers.registerStep("dropdown by value", KeywordActions::dropdownByValue);
        StepHelpers.registerStep("click open new tab", KeywordActions::clickOpenNewTab);
        StepHelpers.registerStep("attribute", KeywordActions::attribute);
        StepHelpers.registerStep("css value", KeywordActions::cssValue);
        StepHelpers.registerStep("title", KeywordActions::title);

        StepHelpers.registerStep("accept alert", KeywordActions::acceptAlert);
        StepHelpers.registerStep("dismiss alert", KeywordActions::dismissAlert);
        StepHelpers.registerStep("alert text", KeywordActions::alertText);
        StepHelpers.registerStep("send keys to alert", KeywordActions::sendKeysToAlert);

        StepHelpers.registerStep("set browser size", KeywordActions::setBrowserSize);

        StepHelpers.registerStep("switch to frame", KeywordActions::switchToFrame);
        StepHelpers.registerStep("switch to parent frame", KeywordActions::switchToParentFrame);
        StepHelpers.registerStep("submit form", KeywordActions::submitForm);

        StepHelpers.registerStep("move to element", KeywordActions::moveToElement);
        StepHelpers.registerStep("move by offset", KeywordActions::moveByOffset);
        StepHelpers.registerStep("click current spot", KeywordActions::clickCurrentSpot);
        StepHelpers.registerStep("double click current spot", KeywordActions::doubleClickCurrentSpot);
        StepHelpers.registerStep("right click current spot", KeywordActions::rightClickCurrentSpot);
        StepHelpers.registerStep("click and hold current spot", KeywordActions::clickAndHoldCurrentSpot);
        StepHelpers.registerStep("release click", KeywordActions::releaseClick);
        StepHelpers.registerStep("click element", KeywordActions::clickElement);
        StepHelpers.registerStep("double click element", KeywordActions::doubleClickElement);
        StepHelpers.registerStep("right click element", KeywordActions::rightClickElement);
        StepHelpers.registerStep("click and hold element", KeywordActions::clickAndHoldElement);
        StepHelpers.registerStep("release click on element", KeywordActions::releaseClickOnElement);
        StepHelpers.registerStep("drag and drop by element", KeywordActions::dragAndDropByElement);
        StepHelpers.registerStep("drag and drop by offset", KeywordActions::dragAndDropByOffset);
        StepHelpers.registerStep("pause", KeywordActions::pause);
        StepHelpers.registerStep("key up", KeywordActions::keyUp);
        StepHelpers.registerStep("key down", KeywordActions::keyDown);
        StepHelpers.registerStep("special key up", KeywordActions::specialKeyUp);
        StepHelpers.registerStep("special key down", KeywordActions::specialKeyDown);
        StepHelpers.registerStep("send keys", KeywordActions::sendKeys);
        StepHelpers.registerStep("send special key", KeywordActions::sendSpecialKey);

        // Runs after all keywords in this class are registered, so any registration there that
        // uses the same phrase is the later of the two.
        ValidationSteps.registerSteps();
    }

    /**
     * Casting the parsed double truncates toward zero, e.g. "2.7" sleeps 2 seconds and "0.5"
     * sleeps 0; text that does not parse as a number throws NumberFormatException, which is not
     * caught here.
     */
    private static CheckResult delay(StepContext context, StepSettings settings) {
        int seconds = (int) Double.parseDouble(context.getParams().getValue());
        StepHelpers.sleepSeconds(seconds);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Navigates to the home URL held by the context and ignores the step's parameter.
     */
    private static CheckResult home(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        driver.get(context.getHomeUrl());
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * The parameter value goes to driver.get unchanged, with no resolution step, unlike the
     * expected URLs in link and currentUrl.
     */
    private static CheckResult goToUrl(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        String url = context.getParams().getValue();
        driver.get(url);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * The parameter is appended directly after "window.scrollBy", so it must carry its own
     * parentheses, e.g. "(0, 500)" runs "window.scrollBy(0, 500)"; a bare "0, 500" produces
     * invalid script.
     */
    private static CheckResult scroll(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        String offset = context.getParams().getValue();
        ((JavascriptExecutor) driver).executeScript("window.scrollBy" + offset);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Scrolls to a y position equal to the body's full scroll height, which lands at the bottom of
     * the page whatever its length.
     */
    private static CheckResult scrollToBottom(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        ((JavascriptExecutor) driver).executeScript("window.scrollTo(0, document.body.scrollHeight)");
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Two scripts run in order: the first brings the element into view, the second moves the page
     * back up by a fixed 400 pixels.
     */
    private static CheckResult scrollToElement(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        WebElement element = StepHelpers.findTargetElement(context);
        // Same guard as every element-based handler: a null element ends the step with ERROR
        // before any browser call is made on it.
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        JavascriptExecutor js = (JavascriptExecutor) driver;
        js.executeScript("arguments[0].scrollIntoView();", element);
        // After scrollIntoView has aligned the element with the top edge, this leaves it about 400
        // pixels below the top when the page has room to scroll up.
        js.executeScript("window.scrollBy(0, -400)");
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Compares the element's href attribute against the expected cell after it has gone through
     * StepHelpers.resolveUrl, so both sides reach CheckRunner as URLs.
     */
    private static CheckResult link(StepContext context, StepSettings settings) {
        String expected = StepHelpers.resolveUrl(context, context.expectedCell());
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String actual = element.getAttribute("href");
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Checks the browser's current address against the resolved expected URL; no element lookup is
     * involved, so this step never returns the missing-element error.
     */
    private static CheckResult currentUrl(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        String expected = StepHelpers.resolveUrl(context, context.expectedCell());
        String actual = driver.getCurrentUrl();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Uses WebElement.click directly, unlike clickElement, which goes through the Actions pointer
     * sequence.
     */
    private static CheckResult click(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        element.click();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Compares the element's visible text, as returned by getText, with the expected cell
     * unchanged.
     */
    private static CheckResult text(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        String actual = element.getText();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * The whole page source is the actual value, so what counts as a match is decided entirely by
     * CheckRunner.check and the step settings.
     */
    private static CheckResult pageSource(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        String expected = context.expectedCell();
        String actual = driver.getPageSource();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    private static CheckResult textFormatted(StepContext context, StepSettings settings) {
        // Non-breaking spaces, both as the character and as the "&nbsp;" entity, become plain
        // spaces before trimming, e.g. "a&nbsp;b " becomes "a b".
        String expected = context.expectedCell().replace('\u00A0', ' ').replace("&nbsp;", " ").trim();
        if (expected.length() > 0 && expected.charAt(expected.length() - 1) == '\n')
            expected = expected.substring(0, expected.length() - 1);

        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        // Only the expected side is normalized; the actual text is passed exactly as getText
        // returns it.
        String actual = element.getText();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * The parameter selects what is compared: "x" or "y" (any case) gives one coordinate as a
     * decimal string, and any other value, including empty, gives the string form of the whole
     * location point.
     */
    private static CheckResult location(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String actual;
        String coordinate = context.getParams().getValue();
        // E.g. an element at x 40 and parameter "X" makes actual "40", which must then match the
        // expected cell.
        if (coordinate.equalsIgnoreCase("x")) actual = Integer.toString(element.getLocation().getX());
        else if (coordinate.equalsIgnoreCase("y")) actual = Integer.toString(element.getLocation().getY());
        else actual = element.getLocation().toString();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Follows the same pattern as location, but "x" selects the width and "y" the height of the
     * element's size.
     */
    private static CheckResult size(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String actual;
        String attr = context.getParams().getValue();
        if (attr.equalsIgnoreCase("x")) actual = Integer.toString(element.getSize().getWidth());
        else if (attr.equalsIgnoreCase("y")) actual = Integer.toString(element.getSize().getHeight());
        else actual = element.getSize().toString();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Decides PASS or STANDARD_FAIL here without calling CheckRunner, so step settings and report
     * settings have no effect on this check.
     */
    private static CheckResult isDisplayed(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        boolean actual = element.isDisplayed();
        // Only "no", in any case, means the element is expected to be hidden; any other expected
        // value, including empty, expects it displayed. The message always describes the actual
        // state.
        if (expected.equalsIgnoreCase("no")) {
            if (actual) return new CheckResult(ResultStatus.STANDARD_FAIL, "displayed");
            return new CheckResult(ResultStatus.PASS, "not displayed");
        }
        if (actual) return new CheckResult(ResultStatus.PASS, "displayed");
        return new CheckResult(ResultStatus.STANDARD_FAIL, "not displayed");
    }

    /**
     * Same yes/no rule as isDisplayed, applied to the element's selected state, e.g. an unchecked
     * checkbox with expected "No" passes with "not selected".
     */
    private static CheckResult isSelected(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        boolean actual = element.isSelected();
        if (expected.equalsIgnoreCase("no")) {
            if (actual) return new CheckResult(ResultStatus.STANDARD_FAIL, "selected");
            return new CheckResult(ResultStatus.PASS, "not selected");
        }
        if (actual) return new CheckResult(ResultStatus.PASS, "selected");
        return new CheckResult(ResultStatus.STANDARD_FAIL, "not selected");
    }

    /**
     * Same yes/no rule as isDisplayed, applied to the enabled state of the element.
     */
    private static CheckResult isEnabled(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        boolean actual = element.isEnabled();
        if (expected.equalsIgnoreCase("no")) {
            if (actual) return new CheckResult(ResultStatus.STANDARD_FAIL, "enabled");
            return new CheckResult(ResultStatus.PASS, "not enabled");
        }
        if (actual) return new CheckResult(ResultStatus.PASS, "enabled");
        return new CheckResult(ResultStatus.STANDARD_FAIL, "not enabled");
    }

    /**
     * Types the parameter text into the located element itself, unlike sendKeys, which sends to
     * whichever element has focus through an Actions sequence.
     */
    private static CheckResult sendKeysToElement(StepContext context, StepSettings settings) {
        String text = context.getParams().getValue();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        element.sendKeys(text);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Wraps the element in a Select and picks the option whose visible text equals the parameter.
     */
    private static CheckResult dropdownByText(StepContext context, StepSettings settings) {
        String text = context.getParams().getValue();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Select dropdown = new Select(element);
        dropdown.selectByVisibleText(text);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * The index is parsed as a double and truncated, so a numeric cell such as "2.0" selects index
     * 2; a non-numeric value throws NumberFormatException.
     */
    private static CheckResult dropdownByIndex(StepContext context, StepSettings settings) {
        int i = (int) Double.parseDouble(context.getParams().getValue());
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Select dropdown = new Select(element);
        dropdown.selectByIndex(i);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Picks the option whose value attribute equals the parameter, as opposed to its visible text.
     */
    private static CheckResult dropdownByValue(StepContext context, StepSettings settings) {
        String value = context.getParams().getValue();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Select dropdown = new Select(element);
        dropdown.selectByValue(value);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Clicks an element expected to open a new window, checks that window's URL, then closes it
     * and returns focus to the starting window.
     */
    private static CheckResult clickOpenNewTab(StepContext context, StepSettings settings) {
        WebDriver driver = context.getDriver();
        // The expected URL is resolved before the click, while the driver is still on the original
        // window.
        String expected = StepHelpers.resolveUrl(context, context.expectedCell());

        // The starting handle is recorded before the click so new windows can be told apart from
        // it afterwards.
        String originalWindow = driver.getWindowHandle();
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        element.click();
        // Gives the browser one second to open the new window before the handles are listed.
        StepHelpers.sleepSeconds(1);

        // Stays the result only if no handle other than the original turns up after the click.
        CheckResult result = new CheckResult(ResultStatus.ERROR, "ERROR: Click did not open new tab");
        Set<String> allWindows = driver.getWindowHandles();
        // Each non-original window is switched to and checked in turn; with several new windows,
        // the result and the focused window are those of the last one visited in set order.
        for (String windowHandle : allWindows) {
            if (!windowHandle.equals(originalWindow)) {
                driver.switchTo().window(windowHandle);
                StepHelpers.sleepSeconds(1);
                String actual = driver.getCurrentUrl();
                result = CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
            }
        }

        // Only close the new tab, never the original window
        if (!driver.getWindowHandle().equals(originalWindow)) {
            // Closes the window that currently has focus, which is the last one switched to; other
            // new windows from the same click stay open.
            driver.close();
        }
        // Focus goes back to the original window on every path that gets past the element check,
        // so later steps act on the page that started this one.
        driver.switchTo().window(originalWindow);
        return result;
    }

    /**
     * The parameter names the attribute to read, e.g. "class", and the expected cell holds its
     * value.
     */
    private static CheckResult attribute(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String attribute = context.getParams().getValue();
        String expected = context.expectedCell();
        String actual = element.getAttribute(attribute);
        // A missing attribute reads as null and is compared as an empty string, so an empty
        // expected cell matches an absent attribute.
        if (actual == null) actual = "";
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Same as attribute, but reads a computed CSS property named by the parameter, e.g. "color"; a
     * null value also becomes an empty string.
     */
    private static CheckResult cssValue(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String attribute = context.getParams().getValue();
        String expected = context.expectedCell();
        String actual = element.getCssValue(attribute);
        if (actual == null) actual = "";
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Compares the current page title with the expected cell; no element is involved.
     */
    private static CheckResult title(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        String actual = context.getDriver().getTitle();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * switchTo().alert() throws NoAlertPresentException when no alert is open, and it is not
     * caught here, so the step fails with that exception rather than with an ERROR result.
     */
    private static CheckResult acceptAlert(StepContext context, StepSettings settings) {
        context.getDriver().switchTo().alert().accept();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Dismisses the open alert, which is the cancel choice on a confirm dialog.
     */
    private static CheckResult dismissAlert(StepContext context, StepSettings settings) {
        context.getDriver().switchTo().alert().dismiss();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Reads the open alert's message and checks it, leaving the alert open for a later accept or
     * dismiss step.
     */
    private static CheckResult alertText(StepContext context, StepSettings settings) {
        String expected = context.expectedCell();
        String actual = context.getDriver().switchTo().alert().getText();
        return CheckRunner.check(context, settings, expected, actual, context.getReportSettings());
    }

    /**
     * Types the parameter into the alert's input field; the alert stays open until a later step
     * accepts or dismisses it.
     */
    private static CheckResult sendKeysToAlert(StepContext context, StepSettings settings) {
        String text = context.getParams().getValue();
        Alert alert = context.getDriver().switchTo().alert();
        alert.sendKeys(text);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Resizes the browser window from the parameter and then updates the context's viewport
     * category to match the window's new width.
     */
    private static CheckResult setBrowserSize(StepContext context, StepSettings settings) {
        String sizeString = context.getParams().getValue();
        if (sizeString.equalsIgnoreCase("full"))
            context.getDriver().manage().window().maximize();
        else {
            // Parentheses and spaces are removed before splitting, e.g. "(1024, 768)" becomes
            // "1024,768" and then the parts "1024" and "768".
            sizeString = sizeString.replace("(", "").replace(")", "").replace(" ", "");
            String[] sizeArray = sizeString.split(",");
            // Any count other than two parts ends the step with ERROR; two parts that are not
            // integers throw NumberFormatException from parseInt instead.
            if (sizeArray.length != 2) return new CheckResult(ResultStatus.ERROR, "ERROR: Browser size should be in (x, y) format. Can also use \"Full\"");

            Dimension sizeD = new Dimension(Integer.parseInt(sizeArray[0]), Integer.parseInt(sizeArray[1]));
            context.getDriver().manage().window().setSize(sizeD);
        }

        // The width is read back from the browser rather than taken from the input, so the
        // maximized case, whose width is not known in advance, is classified too.
        int newWidth = context.getDriver().manage().window().getSize().width;
        ViewportSize newViewport;
        // Widths below 720 are MOBILE, 720 through 1279 are TABLET, and 1280 or more are DESKTOP,
        // e.g. a width of 1024 gives TABLET.
        if (newWidth < 720) newViewport = ViewportSize.MOBILE;
        else if (newWidth < 1280) newViewport = ViewportSize.TABLET;
        else newViewport = ViewportSize.DESKTOP;
        context.getViewports().setViewportSize(newViewport);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Later element lookups run inside the frame's document until switchToParentFrame or another
     * switch moves the driver out.
     */
    private static CheckResult switchToFrame(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        context.getDriver().switchTo().frame(element);
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Moves one frame level up; there is no element lookup, so this step has no missing-element
     * error.
     */
    private static CheckResult switchToParentFrame(StepContext context, StepSettings settings) {
        context.getDriver().switchTo().parentFrame();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Submits the form the located element belongs to, through WebElement.submit.
     */
    private static CheckResult submitForm(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");
        element.submit();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Each pointer handler builds a new Actions sequence and performs it at once, so the pointer
     * position and any held button carry over between steps in the browser, not in this class.
     */
    private static CheckResult moveToElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Actions action = new Actions(context.getDriver());
        action.moveToElement(element).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Moves the pointer relative to its current position; the input is parsed like a browser size,
     * e.g. "(10, -5)" moves 10 right and 5 up.
     */
    private static CheckResult moveByOffset(StepContext context, StepSettings settings) {
        String pointString = context.getParams().getValue().replace(" ", "").replace("(", "").replace(")", "");
        String[] pointArray = pointString.split(",");
        if (pointArray.length != 2) return new CheckResult(ResultStatus.ERROR, "Input should be in (x, y) format");
        int x = Integer.parseInt(pointArray[0]);
        int y = Integer.parseInt(pointArray[1]);

        Actions action = new Actions(context.getDriver());
        action.moveByOffset(x, y).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Clicks wherever the pointer is now, typically after moveToElement or moveByOffset.
     */
    private static CheckResult clickCurrentSpot(StepContext context, StepSettings settings) {
        Actions action = new Actions(context.getDriver());
        action.click().perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult doubleClickCurrentSpot(StepContext context, StepSettings settings) {
        Actions action = new Actions(context.getDriver());
        action.doubleClick().perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult rightClickCurrentSpot(StepContext context, StepSettings settings) {
        Actions action = new Actions(context.getDriver());
        action.contextClick().perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Leaves the left button pressed after the step ends; a later releaseClick or
     * releaseClickOnElement step lets it go.
     */
    private static CheckResult clickAndHoldCurrentSpot(StepContext context, StepSettings settings) {
        Actions action = new Actions(context.getDriver());
        action.clickAndHold().perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Releases the button at the pointer's current position, ending a hold started by
     * clickAndHoldCurrentSpot or clickAndHoldElement.
     */
    private static CheckResult releaseClick(StepContext context, StepSettings settings) {
        Actions action = new Actions(context.getDriver());
        action.release().perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Moves the pointer to the element and clicks through Actions, unlike the click keyword, which
     * calls the element's own click method.
     */
    private static CheckResult clickElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Actions action = new Actions(context.getDriver());
        action.click(element).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult doubleClickElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Actions action = new Actions(context.getDriver());
        action.doubleClick(element).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult rightClickElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Actions action = new Actions(context.getDriver());
        action.contextClick(element).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    private static CheckResult clickAndHoldElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Actions action = new Actions(context.getDriver());
        action.clickAndHold(element).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Moves to the element and releases the held button there, which completes a manual drag
     * started with a hold step.
     */
    private static CheckResult releaseClickOnElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        Actions action = new Actions(context.getDriver());
        action.release(element).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * The step's element is the drag source; the parameter is the name of a second element that
     * serves as the drop target.
     */
    private static CheckResult dragAndDropByElement(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String targetName = context.getParams().getValue();
        // The name is looked up in the context's target map; an unknown or empty name yields null
        // and the ERROR below.
        TargetLocator targetLocator = context.getElements().getTargets().get(targetName);
        if (targetLocator == null) return new CheckResult(ResultStatus.ERROR, "Target element name should be provided as an input");
        // The target is located by its stored locator, and a missing target is reported separately
        // from a missing source.
        WebElement target = StepHelpers.findElementOrNull(context.getDriver(), targetLocator.getLocator());

        if (target == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing input element");
        Actions action = new Actions(context.getDriver());
        action.dragAndDrop(element, target).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Drags the located element by a relative offset given in the same "(x, y)" form as
     * moveByOffset.
     */
    private static CheckResult dragAndDropByOffset(StepContext context, StepSettings settings) {
        WebElement element = StepHelpers.findTargetElement(context);
        if (element == null) return new CheckResult(ResultStatus.ERROR, "ERROR: Missing web element");

        String pointString = context.getParams().getValue().replace(" ", "").replace("(", "").replace(")", "");
        String[] pointArray = pointString.split(",");
        if (pointArray.length != 2) return new CheckResult(ResultStatus.ERROR, "Input should be in (x, y) format");
        int x = Integer.parseInt(pointArray[0]);
        int y = Integer.parseInt(pointArray[1]);

        Actions action = new Actions(context.getDriver());
        action.dragAndDropBy(element, x, y).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * The value is in milliseconds, truncated from a double, e.g. "250.9" pauses 250 ms; this
     * waits inside an Actions sequence, unlike delay, which sleeps whole seconds.
     */
    private static CheckResult pause(StepContext context, StepSettings settings) {
        long millis = (long) Double.parseDouble(context.getParams().getValue());

        Actions action = new Actions(context.getDriver());
        action.pause(millis).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Releases the key given as plain text; it pairs with a keyDown step for the same key.
     */
    private static CheckResult keyUp(StepContext context, StepSettings settings) {
        String key = context.getParams().getValue();

        Actions action = new Actions(context.getDriver());
        action.keyUp(key).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Presses the key given as plain text and leaves it held until a keyUp step releases it, so
     * later input steps run with it pressed.
     */
    private static CheckResult keyDown(StepContext context, StepSettings settings) {
        String key = context.getParams().getValue();

        Actions action = new Actions(context.getDriver());
        action.keyDown(key).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * The parameter must be the exact name of a Selenium Keys constant, e.g. "SHIFT"; the name is
     * case-sensitive, so "shift" is rejected.
     */
    private static CheckResult specialKeyUp(StepContext context, StepSettings settings) {
        String keyString = context.getParams().getValue();

        Keys key;
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which the catch
            // turns into an ERROR result that includes the exception text.
            key = Keys.valueOf(keyString);
        } catch (Exception e) {
            return new CheckResult(ResultStatus.ERROR, "Invalid key: " + e);
        }

        Actions action = new Actions(context.getDriver());
        action.keyUp(key).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Presses the named special key and leaves it held until a specialKeyUp step releases it.
     */
    private static CheckResult specialKeyDown(StepContext context, StepSettings settings) {
        String keyString = context.getParams().getValue();

        Keys key;
        try {
            key = Keys.valueOf(keyString);
        } catch (Exception e) {
            return new CheckResult(ResultStatus.ERROR, "Invalid key: " + e);
        }

        Actions action = new Actions(context.getDriver());
        action.keyDown(key).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Sends the text to whichever element currently has focus, since the Actions sequence names no
     * element.
     */
    private static CheckResult sendKeys(StepContext context, StepSettings settings) {
        String keys = context.getParams().getValue();

        Actions action = new Actions(context.getDriver());
        action.sendKeys(keys).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }

    /**
     * Sends a single named special key, such as "ENTER", to the focused element; names are checked
     * the same way as in specialKeyUp.
     */
    private static CheckResult sendSpecialKey(StepContext context, StepSettings settings) {
        String keyString = context.getParams().getValue();

        Keys key;
        try {
            key = Keys.valueOf(keyString);
        } catch (Exception e) {
            return new CheckResult(ResultStatus.ERROR, "Invalid key: " + e);
        }

        Actions action = new Actions(context.getDriver());
        action.sendKeys(key).perform();
        return new CheckResult(ResultStatus.PASS, "");
    }
}
