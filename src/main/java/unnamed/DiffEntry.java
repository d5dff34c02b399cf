package unnamed;

/** One compared line: the expected and the actual text, each with its changes tagged. */
public record DiffEntry(String expected, String actual) {
}
