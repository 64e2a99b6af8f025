// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for timestamps. */
public interface MTTimestampQuery extends MTPatternQuery {

    MTTimestampQuery selectByUUID(List<String> uuids);

    MTTimestampQuery selectAll();

    @Override
    MTTimestampQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
