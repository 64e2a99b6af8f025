// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTTimestamp {

    long getID();

    String getUUID();

    Date getTime();

    void setTime(Date time);

    String getTitle();

    void setTitle(String title);

    String getType();

    void setType(String type);

    void remove() throws MTAccessException;

    void save() throws MTAccessException;
}
