// Stand-in for the repository server's kinds of revision log entries (same names as the store's LogEventType).
package se.pelrabex.mt.server;

public enum RevisionLogType {
    REVISION_LOCKED, NEW_REVISION, CHANGES_IN_REVISION
}
