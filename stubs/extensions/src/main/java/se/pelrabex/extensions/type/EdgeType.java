// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

import java.util.Locale;

public interface EdgeType extends Type {

    String getForwardName();

    String getForwardName(Locale locale);

    String getReverseName();

    String getReverseName(Locale locale);

    /** May be null. */
    EdgeType getReverseType();
}
