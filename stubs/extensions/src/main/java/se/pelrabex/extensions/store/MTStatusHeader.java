// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTStatusHeader extends Comparable<MTStatusHeader> {

    long getID();

    String getUUID();

    String getTitle();

    String getTitle(MTLanguageHeader language);

    Date getLastModified();

    MTStatus expand() throws MTAccessException;
}
