package unnamed;

public class FileNames {

    /** Each character other than a letter, digit, space, '.', '_' or '-' becomes '_'. */
    static String sanitize(String name) {
        // '/', '\' and ':' become '_'. Letters of any script, such as 'é', are kept.
        return name.replaceAll("[^\\p{L}\\p{Nd} ._-]", "_");
    }
}
