// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTRevisionLogEntry {

    Date getTimestamp();

    MTUserHeader getUser();

    /** The workflow state the entry records, e.g. "APPROVED"; null when it records none. */
    default String getWorkflowState() {
        return null;
    }

    /** What a log entry records; the names are those of the server's log types. */
    enum LogEventType {
        REVISION_LOCKED, NEW_REVISION, CHANGES_IN_REVISION
    }
}
