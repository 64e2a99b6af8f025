// Stand-in for the host application's extension API (se.pelrabex.extensions.store.plugin).
package se.pelrabex.extensions.store.plugin;

import java.awt.Component;
import java.awt.Point;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;

/** Shows a data provider's plugin data as values of their own type. */
public interface MTDataPresenter {

    /** One piece of the provider's data as shown to the user. */
    interface Presentable {

        String getTitle();

        String getTitle(MTLanguage language);

        void setTitle(String title);

        Icon getIcon(int size);
    }

    MTDataProvider getProvider();

    String getTypeName();

    String getTypeNamePlural();

    Icon getTypeIcon(int size);

    /** Icon of a query finding the provider's data. */
    Icon getFindIcon(int size);

    /** The query selecting all of the provider's data in the workspace. */
    MTQuery findContent(MTRepository repository, MTWorkspace workspace);

    Presentable getPresentable(MTPluginData data);

    boolean isCreatable();

    boolean isEditable();

    boolean isRemovable();

    /** For one piece of data, or for the type in general when empty. */
    boolean isTitleEditable(Optional<MTPluginData> data);

    /** Lets the user create a piece of data; created gets it once saved. */
    void create(Component invoker, Point p, Consumer<Presentable> created);

    void edit(Presentable presentable, Component invoker, Point p);

    void remove(Presentable presentable);
}
