// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for colour schemes. */
public interface MTColorSchemeQuery extends MTPatternQuery {

    MTColorSchemeQuery select(List<Long> ids);

    MTColorSchemeQuery selectAll();

    @Override
    MTColorSchemeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
