// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTVariable extends MTNamedObject {

    String getType();

    String getKey();

    String getValue();

    void setValue(String value);

    String getTitle(MTLanguageHeader language);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    Date getLastModified();

    void remove();

    void save();
}
