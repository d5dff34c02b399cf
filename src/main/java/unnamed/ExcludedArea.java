package unnamed;

/** A rectangle of an image that the comparison leaves out, corners included. */
public record ExcludedArea(int minX, int minY, int maxX, int maxY) {
}
