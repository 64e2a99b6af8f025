// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

/** Reports the progress of a long task made of numbered steps. */
public interface ProgressCallback {

    void startProgress(int steps);

    void startStep(int step, String description, boolean indeterminate);

    void stepDescription(String description);

    /** Percent of the current step, or -1 for unknown. */
    void stepProgress(int percent);

    boolean isUserAborting();

    void finished();

    void aborted();
}
