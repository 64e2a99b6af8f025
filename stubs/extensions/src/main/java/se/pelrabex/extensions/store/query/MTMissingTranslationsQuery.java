// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

/** A query that can keep only values lacking a translation. */
public interface MTMissingTranslationsQuery extends MTQuery {

    MTQuery withMissingTranslations();
}
