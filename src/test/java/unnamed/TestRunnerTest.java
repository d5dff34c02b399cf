/*
 * Runs one two-sheet workbook twice. The whole-workbook run must go through the sheets in order
 * and keep going past failing steps; naming Steps2 must run only that sheet.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.ResultStatus.ERROR;
import static unnamed.ResultStatus.PASS;
import static unnamed.ResultStatus.STANDARD_FAIL;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestRunnerTest {

    @TempDir
    Path dir;

    @Test
    void runsSheetsInOrderGoesOnAfterErrorsAndRunsANamedSheetAlone() throws Exception {
        File book = TestFiles.write(dir, "<p id='a'>One</p>", new String[] {"a | css | #a"},
                new String[] {"| home", "a | text | | One", "| clik", "| text | | One", "a | text | | Two"},
                new String[] {"| home", "a | text | | One"});

        List<CheckResult> results = TestRunner.run(book, TestFiles.home(dir), null);
        // "clik" is unknown and "| text | | One" has no element, so both are errors; "Two" against
        // One fails, and the last two passes come from Steps2.
        assertEquals(List.of(PASS, PASS, ERROR, ERROR, STANDARD_FAIL, PASS, PASS), TestFiles.statuses(results));
        assertEquals("Unknown action: clik", results.get(2).actual());

        // The named run must give only Steps2's two results.
        assertEquals(List.of(PASS, PASS), TestFiles.statuses(TestRunner.run(book, TestFiles.home(dir), "Steps2")));
    }
}
