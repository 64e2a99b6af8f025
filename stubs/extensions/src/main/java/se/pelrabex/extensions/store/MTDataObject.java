// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTDataObject extends MTNamedObject, MTHistoryEnabled {

    String getPrefix();

    boolean isPrefixLocked();

    Date getCreated();

    Date getLastModified();

    String getLastModifiedByName();

    boolean isRevisionLocked();
}
