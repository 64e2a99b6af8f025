// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

import java.util.Locale;

/** A kind of attribute value, such as rich text. */
public interface AttributeDataType {

    String getID();

    String getName(Locale locale);

    LocalizationHint getLocalizationHint();

    /** May return null when the data type has no refinement. */
    Refinement createDefaultRefinement();

    Refinement createRefinement(String serialized);

    /** How values of the data type depend on the language. */
    enum LocalizationHint {
        NONE
    }
}
