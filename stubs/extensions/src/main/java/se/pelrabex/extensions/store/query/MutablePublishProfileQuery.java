// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for publish profiles. */
public interface MutablePublishProfileQuery extends MTPatternQuery {

    MutablePublishProfileQuery select(List<Long> ids);

    MutablePublishProfileQuery selectAll();

    @Override
    MutablePublishProfileQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
