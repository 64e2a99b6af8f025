// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;

/** A query that can keep only values changed since a date. */
public interface MTDateFilterQuery extends MTQuery {

    MTQuery withChangesSince(Date date);
}
