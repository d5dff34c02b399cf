package unnamed;

/** Handed to every step and to CheckRunner.check; nothing reads any member of it yet. */
public class ReportSettings {
}
