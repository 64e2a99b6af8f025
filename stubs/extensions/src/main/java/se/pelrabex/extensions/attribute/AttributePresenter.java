// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

import java.util.Comparator;

import se.pelrabex.extensions.store.MTLanguage;

/** Presents attribute values of the data types it supports. */
public interface AttributePresenter {

    boolean isSupported(AttributeDataType dataType);

    Comparator<PreparedAttribute> getComparator(Refinement refinement, MTLanguage language, AttributeDataType dataType);
}
