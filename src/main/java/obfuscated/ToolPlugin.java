package obfuscated;

/**
 * A job the program can list and run with generic parameters (implemented by CloneRoughnessAnalysis).
 */
interface ToolPlugin {

    boolean isCancellable();

    int getThreshold();

    /** The class associated with the results. */
    Class getResultClass();

    /** Runs the job with the given parameters. */
    void execute(Object... parameters);

    String getTitle();

    String getDescription();

    /** The label the tool is classified under. */
    String getLabel();
}
