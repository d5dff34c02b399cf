package unnamed;

/** The viewport that "set browser size" set last in a run; null until it runs. */
public class Viewports {

    /**
     * One instance per run, shared by every step's context.
     */
    private ViewportSize viewportSize;

    ViewportSize getViewportSize() { return viewportSize; }

    void setViewportSize(ViewportSize viewportSize) { this.viewportSize = viewportSize; }
}
