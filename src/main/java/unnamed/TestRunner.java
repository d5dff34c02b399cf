/*
 * Loads a workbook with Apache POI, maps each name on the Elements sheet to a locator, then runs
 * the chosen test sheets row by row in one ChromeDriver session. Each row with an Action becomes a
 * StepContext. The context goes to the handler registered under the action's normalised name, and
 * the CheckResult that comes back is both collected and printed. Results come back in sheet order
 * and then row order, and main turns them into a summary line and an exit code.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Runs the steps of a test workbook in Chromium and prints a line for each. The workbook has an
 * "Elements" sheet (Name | Type | Locator) and test sheets (Element | Action | Input | Expected),
 * each under a header row.
 */
public class TestRunner {

    /**
     * Renders each cell as its displayed text, so numeric cells come back as strings, and a
     * missing cell gives an empty string.
     */
    private static final DataFormatter CELLS = new DataFormatter();

    public static void main(String[] args) throws IOException {
        // The workbook path and home URL are required; a third argument names one sheet to run
        // alone.
        if (args.length < 2) {
            System.out.println("Usage: TestRunner <tests.xlsx> <home url> [sheet]");
            System.exit(2);
        }
        List<CheckResult> results = run(new File(args[0]), args[1], args.length > 2 ? args[2] : null);
        long passed = results.stream().filter(r -> r.status() == ResultStatus.PASS).count();
        System.out.println(passed + " passed, " + (results.size() - passed) + " failed");
        // Exit code 0 means every step passed, and an empty run counts as that; 1 means at least
        // one step did not pass; 2 is bad usage.
        System.exit(passed == results.size() ? 0 : 1);
    }

    /** Runs the named sheet, or every test sheet when sheetName is null. */
    static List<CheckResult> run(File file, String homeUrl, String sheetName) throws IOException {
        List<CheckResult> results = new ArrayList<>();
        try (InputStream in = new FileInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            ElementMap elements = new ElementMap(new HashMap<>());
            Sheet elementSheet = workbook.getSheet("Elements");
            if (elementSheet != null) {
                // Row 0 is the header; a repeated name overwrites the earlier one in the HashMap,
                // so the last row wins.
                for (Row row : elementSheet) {
                    if (row.getRowNum() > 0 && !cell(row, 0).isBlank())
                        elements.map().put(cell(row, 0), new TargetLocator(cell(row, 1), cell(row, 2)));
                }
            }
            // A null sheetName marks a whole-workbook run.
            TestSource source = new TestSource(homeUrl, sheetName == null);
            var properties = workbook.getProperties().getCoreProperties();
            // Only whole-workbook runs with no title get one, taken from the file name, so
            // tests.xlsx gives tests; KeywordsTest.screenshots expects such a run to name its
            // default screenshot tests-3-4.png, and a named-sheet run Steps-3-4.png.
            if (source.isWorkbook() && properties.getTitle() == null)
                properties.setTitle(file.getName().replaceFirst("\\.xlsx$", ""));
            List<Sheet> sheets = new ArrayList<>();
            // Workbook order is kept; a sheetName that matches no sheet leaves the list empty, so
            // the browser starts but no step runs.
            workbook.forEach(sheet -> {
                if (sheetName == null ? !sheet.getSheetName().equals("Elements") : sheet.getSheetName().equals(sheetName))
                    sheets.add(sheet);
            });

            // Handlers must be registered before runStep looks any up.
            KeywordActions.registerKeywords();
            // The output folder is relative to the working directory and is created if absent.
            new File("output").mkdirs();
            Viewports viewports = new Viewports();
            ReportSettings reportSettings = new ReportSettings();
            StepSettings settings = new StepSettings();
            ChromeOptions options = new ChromeOptions();
            // Extra browser switches come from the chrome.args system property, split on
            // whitespace, so "--headless --mute-audio" adds two arguments.
            String chromeArgs = System.getProperty("chrome.args", "").trim();
            if (!chromeArgs.isEmpty()) options.addArguments(chromeArgs.split("\\s+"));
            // One browser serves every sheet, so the open page, window size and recorded viewport
            // carry from one step, and one sheet, to the next.
            WebDriver driver = new ChromeDriver(options);
            try {
                for (Sheet sheet : sheets) {
                    for (Row row : sheet) {
                        String action = cell(row, 1);
                        // The header row and rows with a blank Action are skipped and add no
                        // result.
                        if (row.getRowNum() == 0 || action.isBlank()) continue;
                        // Blank names are never loaded, so an empty Element cell gives a null locator.
                        StepContext ctx = new StepContext(driver, elements.map().get(cell(row, 0)), new StepInput(cell(row, 2)), cell(row, 3),
                                elements, source, workbook, sheet, row.getRowNum() + 1, 4, viewports, reportSettings);
                        // The context's row is POI's 0-based index plus one, so the third sheet
                        // row prints as row 3; column 4 points at the Expected cell.
                        CheckResult result = runStep(ctx, settings, action);
                        results.add(result);
                        report(ctx, action, result);
                    }
                }
            } finally {
                // Runs even if a step throws something runStep does not catch, such as an Error.
                driver.quit();
            }
        }
        return results;
    }

    /**
     * Lower-cases the action and drops its spaces, so "Go To URL" and "gotourl" find the same
     * handler.
     */
    private static CheckResult runStep(StepContext ctx, StepSettings settings, String action) {
        BiFunction<StepContext, StepSettings, CheckResult> handler =
                KeywordActions.handlers.get(action.toLowerCase().replace(" ", ""));
        // An unknown action becomes an ERROR result instead of an exception, so the run goes on to
        // the next row.
        if (handler == null) return new CheckResult(ResultStatus.ERROR, "Unknown action: " + action);
        try {
            return handler.apply(ctx, settings);
        } catch (RuntimeException e) {
            // Only runtime exceptions become ERROR results; a null message falls back to toString,
            // and only the first line is kept so the report stays on one line.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            return new CheckResult(ResultStatus.ERROR, message.lines().findFirst().orElse(""));
        }
    }

    /**
     * Prints lines such as "Steps row 3: text [TABLET] STANDARD_FAIL | actual: ... | expected:
     * ..."; the bracket appears once a resize has recorded a viewport and stays for later steps.
     */
    private static void report(StepContext ctx, String action, CheckResult result) {
        ViewportSize viewport = ctx.viewports().getViewportSize();
        String line = ctx.sheet().getSheetName() + " row " + ctx.row() + ": " + action
                + (viewport == null ? "" : " [" + viewport + "]") + " " + result.status();
        // Passing steps print only their status.
        if (result.status() != ResultStatus.PASS)
            line += " | actual: " + oneLine(result.actual()) + " | expected: " + oneLine(result.expected());
        System.out.println(line);
    }

    private static String oneLine(String text) {
        // String.valueOf turns a null into "null"; line breaks become " / ", so "a\nb" prints as
        // "a / b".
        return String.valueOf(text).strip().replace("\n", " / ");
    }

    private static String cell(Row row, int column) {
        // formatCellValue accepts the null that getCell returns for an absent cell.
        return CELLS.formatCellValue(row.getCell(column));
    }
}
