package unnamed;

import java.util.function.Function;

import com.github.difflib.text.DiffRowGenerator;

/**
 * Sets up a Diff: whether case and whitespace count, and the tags put around added and removed
 * text. The lines stay plain text (no HTML escaping).
 */
public class DiffBuilder {

    private boolean ignoreCase;
    private boolean ignoreWhitespace;
    private Function<Boolean, String> addedTag = (b) -> "";
    private Function<Boolean, String> removedTag = (b) -> "";

    static DiffBuilder create() {
        return new DiffBuilder();
    }

    DiffBuilder ignoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        return this;
    }

    DiffBuilder ignoreWhitespace(boolean ignoreWhitespace) {
        this.ignoreWhitespace = ignoreWhitespace;
        return this;
    }

    DiffBuilder replaceAddedWith(Function<Boolean, String> addedTag) {
        this.addedTag = addedTag;
        return this;
    }

    DiffBuilder replaceRemovedWith(Function<Boolean, String> removedTag) {
        this.removedTag = removedTag;
        return this;
    }

    Diff build() {
        return new Diff(DiffRowGenerator.create()
                .showInlineDiffs(true)
                .inlineDiffByWord(true)
                .lineNormalizer(Function.identity())
                .equalizer((a, b) -> normalize(a).equals(normalize(b)))
                .newTag(addedTag)
                .oldTag(removedTag)
                .build());
    }

    private String normalize(String text) {
        String normalized = ignoreWhitespace ? text.replaceAll("\\s+", "") : text;
        return ignoreCase ? normalized.toLowerCase() : normalized;
    }
}
