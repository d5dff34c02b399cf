package unnamed;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;

/**
 * One step of a test sheet: its row's element, Input and Expected cells, and the run it belongs
 * to. Row and column are the 1-based position of the Expected cell.
 */
public record StepContext(WebDriver driver, TargetLocator locator, StepInput input, String expectedCell,
                          ElementMap targets, TestSource source, XSSFWorkbook workbook, Sheet sheet, int row,
                          int column, Viewports viewports, ReportSettings reportSettings) {

    WebDriver getDriver() { return driver; }

    StepInput getParams() { return input; }

    /**
     * This is the home URL exactly as given to TestRunner.run, not its baseUrl.
     */
    String getHomeUrl() { return source.homeUrl(); }

    ReportSettings getReportSettings() { return reportSettings; }

    Viewports getViewports() { return viewports; }

    /**
     * Covers the whole Elements sheet, so a step can look up a second element named in its Input
     * cell.
     */
    ElementMap getElements() { return targets; }
}
