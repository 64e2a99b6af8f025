/*
 * Declares a one-method contract for handing over a collection of UUID strings.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Collection;

public interface UuidFilter {
    void setUuids(Collection<String> uuids);
}
