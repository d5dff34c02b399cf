/*
 * Three outcomes a step can have; main's exit code treats only PASS as passing.
 */
package unnamed;

public enum ResultStatus {
    PASS, STANDARD_FAIL, ERROR
}
