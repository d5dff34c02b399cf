package unnamed;

import java.util.Map;

/** Every named element of the workbook's Elements sheet. */
public record ElementMap(Map<String, TargetLocator> map) {

    /**
     * Returns the stored map itself, so callers can add to it.
     */
    Map<String, TargetLocator> getTargets() { return map; }
}
