package unnamed;

/** The Input cell of a step. */
public record StepInput(String value) {

    /**
     * Holds the cell as DataFormatter shows it, so it is empty, not null, when the cell is blank.
     */
    String getValue() { return value; }
}
