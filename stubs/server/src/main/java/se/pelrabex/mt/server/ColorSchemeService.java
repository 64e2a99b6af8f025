// Stand-in for the repository server's colour scheme service: server-wide colour schemes.
package se.pelrabex.mt.server;

import java.util.List;

public interface ColorSchemeService {

    /** Full "ColorSchemeEntity" maps in the order of the IDs. */
    List<ValueMap> getColorSchemes(List<Long> ids);

    Long saveColorScheme(ValueMap colorScheme);

    void removeColorSchemes(List<Long> ids);
}
