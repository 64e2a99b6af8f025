// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

import java.util.Locale;

/** A type defined by a model extension. */
public interface Type {

    String getID();

    String getName();

    String getName(Locale locale);

    /** The extension that defines the type, or null when it is unknown. */
    ModelExtension definedBy();
}
