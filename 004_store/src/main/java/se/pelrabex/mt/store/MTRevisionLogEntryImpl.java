/*
 * Turns a ValueMap of entity type "RevisionLogEntity" into an MTRevisionLogEntry. Every value is
 * copied into fields once in the constructor, and the getters return those cached values. Nested
 * user and trigger maps become an MTUserImpl and a recursively built entry, so the whole trigger
 * chain is created eagerly. Stored revision numbers are zero-based and are returned one-based.
 */
package se.pelrabex.mt.store;

import java.util.Date;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.ValueMap;

public class MTRevisionLogEntryImpl extends AbstractMTImpl implements MTRevisionLogEntry {

    private ValueMap valueMap;
    private long id;
    private String message;
    private LogEventType eventType;
    private Date timestamp;
    private boolean newRevision;
    private MTUserHeader user;
    private MTRevisionLogEntry trigger;
    private Integer revisionNumber;
    private Integer parentRevisionNumber;

    MTRevisionLogEntryImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        // The entity type is checked before any field is read, so a map of the wrong kind fails at
        // construction instead of yielding a half-filled entry.
        if (!"RevisionLogEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName()
                    + ": Expected \"RevisionLogEntity\"");
        }
        id = valueMap.getLong("id");
        message = valueMap.getString("message");
        RevisionLogType reason = valueMap.getEnum(RevisionLogType.class, "reason");
        // The server-side reason is mapped to LogEventType by constant name, so a reason with no
        // same-named LogEventType constant makes valueOf throw IllegalArgumentException.
        eventType = LogEventType.valueOf(reason.name());
        timestamp = valueMap.getDate("timestamp");
        newRevision = valueMap.getBoolean("isNewRevision");
        revisionNumber = valueMap.getInteger("revisionNumber");
        parentRevisionNumber = valueMap.getInteger("parentRevision");
        ValueMap userVM = valueMap.getValueMap("user");
        // When the map has no user or trigger entry, that field stays null and its getter returns
        // null.
        if (userVM != null) {
            user = new MTUserImpl(store, userVM);
        }
        ValueMap triggerVM = valueMap.getValueMap("trigger");
        if (triggerVM != null) {
            // The nested trigger passes through the same entity-type check, and its own trigger is
            // built in turn.
            trigger = new MTRevisionLogEntryImpl(store, triggerVM);
        }
    }

    public LogEventType getEventType() {
        return eventType;
    }

    public long getID() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public MTRevisionLogEntry getTrigger() {
        return trigger;
    }

    public MTUserHeader getUser() {
        return user;
    }

    public boolean isNewRevision() {
        return newRevision;
    }

    public boolean isChangeInRevision() {
        return eventType == LogEventType.CHANGES_IN_REVISION;
    }

    public boolean isLockedRevision() {
        // An entry counts as a locked revision only when it neither creates a new revision nor is
        // a CHANGES_IN_REVISION event.
        return !isNewRevision() && !isChangeInRevision();
    }

    public Integer getParentRevisionNumber() {
        // A stored parent of 2 is reported as 3, and a missing parent stays null.
        return parentRevisionNumber == null ? null : Integer.valueOf(parentRevisionNumber + 1);
    }

    public int getRevisionNumber() {
        // A stored revision number of 0 is reported as revision 1.
        return revisionNumber + 1;
    }

}
