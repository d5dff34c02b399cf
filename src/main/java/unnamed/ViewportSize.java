/*
 * The size classes a run records when the browser is resized, shown in brackets in report lines.
 */
package unnamed;

public enum ViewportSize {
    MOBILE, TABLET, DESKTOP
}
