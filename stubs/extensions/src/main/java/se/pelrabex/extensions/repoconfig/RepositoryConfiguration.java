// Stand-in for the host application's extension API (se.pelrabex.extensions.repoconfig).
package se.pelrabex.extensions.repoconfig;

import java.util.Map;

/** Settings of the open repository. */
public interface RepositoryConfiguration {

    boolean isListsEnabled();

    boolean isRevisionsEnabled();

    boolean isEditLockedRevisionsEnabled();

    boolean isLanguagesEnabled();

    boolean isPermissionsEnabled();

    boolean isReferenceIDEnabled();

    boolean isDocumentResponsibleEnabled();

    String getDefaultLabelFontName();

    int getDefaultLabelFontSize();

    /** Symbol type ID to (symbol type ID to edge type ID). */
    Map<String, Map<String, String>> getDefaultSwimlaneSettings();
}
