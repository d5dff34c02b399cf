package unnamed;

public class CheckRunner {

    /**
     * Passes when the texts are equal, or when both are numbers of equal value ("100.0" equals
     * "100"); otherwise fails with the difference marked by StepHelpers.diffText.
     */
    static CheckResult check(StepContext ctx, StepSettings settings, String expected, String actual,
                             ReportSettings reportSettings) {
        // Comparing parsed doubles lets "100.0" match "100". ctx, settings and reportSettings are
        // not read here.
        if (expected.equals(actual) || (StepHelpers.isNumeric(expected) && StepHelpers.isNumeric(actual)
                && Double.parseDouble(expected) == Double.parseDouble(actual)))
            return new CheckResult(ResultStatus.PASS, actual, expected);
        // On a fail, actual holds the marked difference, not the raw text.
        return new CheckResult(ResultStatus.STANDARD_FAIL, StepHelpers.diffText(expected, actual), expected);
    }
}
