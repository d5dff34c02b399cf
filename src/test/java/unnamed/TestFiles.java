/*
 * Writes the page and workbook a test hands to TestRunner.run: index.html, plus tests.xlsx with an
 * Elements sheet and one sheet per step array. Each row string becomes cells split at "|".
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a test's page (index.html) and workbook (tests.xlsx: an Elements sheet, then the test
 * sheets Steps, Steps2, ...) into a folder. A row is its cells separated by "|".
 */
final class TestFiles {

    static File write(Path dir, String html, String[] elements, String[]... sheets) throws IOException {
        // The DOCTYPE keeps the page in standards mode.
        Files.writeString(dir.resolve("index.html"), "<!DOCTYPE html>" + html);
        File book = dir.resolve("tests.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(book.toPath())) {
            sheet(workbook, "Elements", "Name|Type|Locator", elements);
            for (int i = 0; i < sheets.length; i++)
                sheet(workbook, i == 0 ? "Steps" : "Steps" + (i + 1), "Element|Action|Input|Expected", sheets[i]);
            workbook.write(out);
        }
        return book;
    }

    static String home(Path dir) {
        return dir.resolve("index.html").toUri().toString();
    }

    static List<ResultStatus> statuses(List<CheckResult> results) {
        return results.stream().map(CheckResult::status).toList();
    }

    private static void sheet(XSSFWorkbook workbook, String name, String header, String[] rows) {
        Sheet sheet = workbook.createSheet(name);
        // The loop runs to rows.length inclusive because row 0 holds the header.
        for (int i = 0; i <= rows.length; i++) {
            Row row = sheet.createRow(i);
            // The separator absorbs surrounding spaces, and the -1 limit keeps trailing empty
            // cells. "| title | | Home" becomes "", "title", "", "Home".
            String[] cells = (i == 0 ? header : rows[i - 1]).split("\\s*\\|\\s*", -1);
            for (int j = 0; j < cells.length; j++) row.createCell(j).setCellValue(cells[j]);
        }
    }
}
