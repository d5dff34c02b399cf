package unnamed;

import ru.yandex.qatools.ashot.shooting.ShootingStrategies;
import ru.yandex.qatools.ashot.shooting.ShootingStrategy;

/** How AShot shoots a whole page: scrolling the viewport and pasting the parts together. */
public record ScreenshotOptions(ShootingStrategy strategy) {

    static ScreenshotOptions of(int scrollTimeoutMillis) {
        return new ScreenshotOptions(ShootingStrategies.viewportPasting(scrollTimeoutMillis));
    }

    static ScreenshotOptions of(int waitSeconds, int headerToCut, int footerToCut, int devicePixelRatio) {
        return new ScreenshotOptions(ShootingStrategies.viewportRetina(waitSeconds * 1000, headerToCut, footerToCut, devicePixelRatio));
    }
}
