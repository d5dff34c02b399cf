package unnamed;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WrapsDriver;

public class DriverUtils {

    /** The driver inside a wrapping driver, or the driver itself. */
    static WebDriver unwrap(WebDriver driver) {
        // Only one layer is removed, so a driver wrapped twice comes back still wrapped once.
        return driver instanceof WrapsDriver wrapper ? wrapper.getWrappedDriver() : driver;
    }
}
