// Stand-in for the host application's extension API (se.pelrabex.extensions.merge).
package se.pelrabex.extensions.merge;

import java.util.Collection;

import se.pelrabex.extensions.store.MTLanguage;

/** Compares two versions of an entity. */
public interface MTMerger {

    <T> MergeDifferences<T> getDifferences(Class<T> type, T existing, T other, Collection<MTLanguage> languages);
}
