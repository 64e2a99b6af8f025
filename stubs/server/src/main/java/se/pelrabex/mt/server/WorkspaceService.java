// Stand-in for the repository server's workspace service: removed entities, prefixes, merges, entity properties.
package se.pelrabex.mt.server;

import java.util.List;

public interface WorkspaceService {

    /** The latest revision of each model of the repository that is not in the workspace. */
    List<Long> getRemovedModelIDs(long workspaceID);

    /** The latest revision of each symbol of the repository that is not in the workspace. */
    List<Long> getRemovedSymbolIDs(long workspaceID);

    /** The workspace's model with the prefix, or null. */
    Long getModelIDByPrefix(long workspaceID, String prefix);

    /** The workspace's symbol with the prefix, or null. */
    Long getSymbolIDByPrefix(long workspaceID, String prefix);

    /**
     * Points the workspace's vertices, edges and the document links of the replaced symbols at the
     * replacement, then takes the replaced symbols out of the workspace.
     */
    void replaceSymbols(long workspaceID, List<Long> replaced, long replacement);

    /** Gives the documents of the replaced types the replacement type, then removes those types. */
    void replaceDocumentTypes(long repositoryID, List<Long> replaced, long replacement);

    /** Moves the symbols' links from the replaced documents to the replacement, then removes those. */
    void replaceDocuments(long repositoryID, List<Long> replaced, long replacement);

    /**
     * "EntityPropertyEntity" maps: id, uuid, symbolID, modelID, provider, name, value, and
     * entityDefinition (the text of the symbol's "informationEntity" plugin data).
     */
    List<ValueMap> getEntityProperties(List<Long> ids);
}
