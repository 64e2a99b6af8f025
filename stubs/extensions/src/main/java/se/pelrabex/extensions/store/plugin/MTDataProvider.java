// Stand-in for the host application's extension API (se.pelrabex.extensions.store.plugin).
package se.pelrabex.extensions.store.plugin;

import java.util.Optional;
import java.util.UUID;

import se.pelrabex.extensions.store.MTPluginDataOperations;

/** A service that keeps its own data as plugin data in the repository. */
public interface MTDataProvider {

    /** Identifies the provider's plugin data. */
    UUID getProviderUUID();

    /** Shows the provider's data in query results, if it has a presenter. */
    default Optional<MTDataPresenter> getPresenter() {
        return Optional.empty();
    }

    /**
     * The text content of the data with every reference to the language fromLangUUID made to
     * toLangUUID, as when a language is created as a copy of another.
     */
    String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID);

    /** As replaceTextData, for the binary content. */
    byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID);

    /** Told after the repository's plugin data was replaced, e.g. by an import. */
    void imported();
}
