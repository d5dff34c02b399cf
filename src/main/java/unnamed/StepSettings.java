package unnamed;

/** Handed to every step handler; no handler reads any member of it yet. */
public class StepSettings {
}
