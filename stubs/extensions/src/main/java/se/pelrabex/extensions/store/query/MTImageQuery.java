// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for images. */
public interface MTImageQuery extends MTPatternQuery {

    MTImageQuery select(List<Long> ids);

    MTImageQuery selectByUUID(List<String> uuids);

    MTImageQuery selectAll();

    MTImageQuery selectByNamedQuery(MTNamedQuery namedQuery);

    @Override
    MTImageQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
