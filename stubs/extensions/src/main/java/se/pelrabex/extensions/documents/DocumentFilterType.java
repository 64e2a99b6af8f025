// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.util.Optional;

import javax.swing.Icon;

public interface DocumentFilterType {

    String getID();

    String getTitle();

    Optional<Icon> getIcon();

    DocumentSource getDocumentSource();

    DocumentFilter createFilter();

    /** Restores a filter from the string its getFilterString returned. */
    DocumentFilter createFilter(String filterString);
}
