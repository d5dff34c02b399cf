package unnamed;

/** The outcome of one step, with the actual and expected texts a report shows beside it. */
public record CheckResult(ResultStatus status, String actual, String expected) {

    /**
     * Steps with nothing to compare use this form, so expected is empty.
     */
    public CheckResult(ResultStatus status, String actual) {
        this(status, actual, "");
    }
}
