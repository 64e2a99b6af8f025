// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTPluginDataOperations {

    /** Plug-in data as copied between repositories. */
    interface Data {
        String getUUID();

        String getProviderUUID();

        String getKey();

        byte[] getBinaryContent();

        String getTextContent();

        boolean isRoot();
    }

    /** A relation between two pieces of plug-in data. */
    interface Relation {
        String getParentUUID();

        String getChildUUID();

        String getRelationType();

        int getPosition();

        boolean isStrong();
    }
}
