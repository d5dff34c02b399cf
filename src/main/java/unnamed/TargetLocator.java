package unnamed;

import org.openqa.selenium.By;

/**
 * A named element: its locator type ("id", "xpath", "css" or "shadowdom", any case) and selector.
 * Every type but id and xpath is a CSS selector; a shadowdom host is found by CSS too.
 */
public record TargetLocator(String type, String selector) {

    By by() {
        if (type.equalsIgnoreCase("id")) return By.id(selector);
        if (type.equalsIgnoreCase("xpath")) return By.xpath(selector);
        // Any other type text, even an empty one, is read as a CSS selector.
        return By.cssSelector(selector);
    }

    By getLocator() { return by(); }
}
