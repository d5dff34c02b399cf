package unnamed;

import org.openqa.selenium.WebDriver;

import ru.yandex.qatools.ashot.AShot;

public class ScreenshotBuilder {

    private ScreenshotOptions options;

    ScreenshotBuilder withOptions(ScreenshotOptions options) {
        this.options = options;
        return this;
    }

    Screenshot capture(WebDriver driver) {
        return new Screenshot(new AShot().shootingStrategy(options.strategy()).takeScreenshot(driver).getImage());
    }
}
