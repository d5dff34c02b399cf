package unnamed;

public enum ComparisonOutcome {
    MATCH, MISMATCH, SIZE_MISMATCH
}
