package unnamed;

/** The home URL of a run, and whether the run covers the whole workbook or one named sheet. */
public record TestSource(String homeUrl, boolean isWorkbook) {

    /** The home URL up to and including its last "/". */
    String baseUrl() {
        // "file:/t/index.html" gives "file:/t/". With no '/' the result is empty.
        return homeUrl.substring(0, homeUrl.lastIndexOf('/') + 1);
    }
}
