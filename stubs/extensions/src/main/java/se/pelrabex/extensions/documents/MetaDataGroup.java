// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of metadata types, shown together when a document is edited. A null entry marks
 * a separator. The setters change this group and return it.
 */
public final class MetaDataGroup {

    private final String id;
    private final String title;
    private final URL icon;
    private final List<MetaDataType<?>> entries = new ArrayList<>();
    private boolean defaultGroup;

    private MetaDataGroup(String id, String title, URL icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public static MetaDataGroup createGroup(String id, String title, URL icon) {
        return new MetaDataGroup(id, title, icon);
    }

    /** The default group is the one shown first. */
    public MetaDataGroup setDefaultGroup(boolean defaultGroup) {
        this.defaultGroup = defaultGroup;
        return this;
    }

    public MetaDataGroup addMetaDataType(MetaDataType<?> type) {
        entries.add(type);
        return this;
    }

    public MetaDataGroup addSeparator() {
        entries.add(null);
        return this;
    }
}
