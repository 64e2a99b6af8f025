// Stand-in for the host application's plug-in runtime: an embedded Felix framework whose service registry the parts
// register their services in, and whose registered sidebars, editor factories, shell actions and modelling actions
// the shell shows, and whose attribute data types the shell's attribute type editor offers.
package se.pelrabex.host;

import java.io.File;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.editors.EditorFactory;

public class HostFramework {

    private final Felix felix;

    public HostFramework() throws Exception {
        Map<String, Object> config = new HashMap<>();
        File cache = Files.createTempDirectory("mt-host").toFile();
        cache.deleteOnExit();
        config.put(Constants.FRAMEWORK_STORAGE, cache.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felix = new Felix(config);
        felix.start();
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, HostIcons.PROTOCOLS);
        getBundleContext().registerService(URLStreamHandlerService.class, new HostIcons(), properties);
    }

    public BundleContext getBundleContext() {
        return felix.getBundleContext();
    }

    /**
     * Shows in the shell what the parts register: sidebars, editor factories, shell actions and tools actions; hands it
     * the attribute data types.
     */
    public void joinShell(HostShell shell) {
        track(Sidebar.class, shell::addSidebar, shell::removeSidebar);
        track(EditorFactory.class, shell::addEditorFactory, f -> { });
        track(ShellAction.class, shell::addShellAction, a -> { });
        track(ModelingActionProvider.class, shell::addModelingActionProvider, p -> { });
        track(AttributeDataType.class, shell::addDataType, shell::removeDataType);
    }

    private <S> void track(Class<S> type, Consumer<S> added, Consumer<S> removed) {
        new ServiceTracker<S, S>(getBundleContext(), type, null) {
            @Override
            public S addingService(ServiceReference<S> reference) {
                S service = super.addingService(reference);
                SwingUtilities.invokeLater(() -> added.accept(service));
                return service;
            }

            @Override
            public void removedService(ServiceReference<S> reference, S service) {
                SwingUtilities.invokeLater(() -> removed.accept(service));
                super.removedService(reference, service);
            }
        }.open();
    }

    public void stop() throws Exception {
        felix.stop();
        felix.waitForStop(10000);
    }
}
