// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import se.pelrabex.extensions.store.MTAttributeType;

/** A kind of filter on attribute values, registered as a service. */
public interface MTAttributeFilterType {

    String getFilterTypeID();

    boolean isApplicable(MTAttributeType attributeType);

    MTAttributeFilter createFilter(MTAttributeType attributeType);

    /** A filter restored from the string its getFilterString gave. */
    MTAttributeFilter createFilter(MTAttributeType attributeType, String filterString);
}
