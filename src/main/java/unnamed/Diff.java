package unnamed;

import java.util.List;

import com.github.difflib.text.DiffRowGenerator;

/** Compares lines by word with java-diff-utils, as a DiffBuilder set it up. */
public record Diff(DiffRowGenerator generator) {

    List<DiffEntry> compare(List<String> expected, List<String> actual) {
        return generator.generateDiffRows(expected, actual).stream()
                .map(row -> new DiffEntry(row.getOldLine(), row.getNewLine()))
                .toList();
    }
}
