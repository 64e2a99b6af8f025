// Stand-in for the declarative-services runtime's component context: hands a component the embedded framework's
// bundle context, whose service registry the shell reads.
package se.pelrabex.host;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentInstance;

public class HostComponentContext implements ComponentContext {

    private final BundleContext bundleContext;

    public HostComponentContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public Dictionary<String, Object> getProperties() {
        // Empty here, unlike declarative services, which gives the component's properties.
        return new Hashtable<>();
    }

    @Override
    public <S> S locateService(String name) {
        // The name is read as a service class name, not as a reference name from the component
        // description as in declarative services.
        ServiceReference<?> reference = bundleContext.getServiceReference(name);
        return reference == null ? null : locateService(name, cast(reference));
    }

    @Override
    public <S> S locateService(String name, ServiceReference<S> reference) {
        return bundleContext.getService(reference);
    }

    @Override
    public Object[] locateServices(String name) {
        try {
            ServiceReference<?>[] references = bundleContext.getServiceReferences(name, null);
            if (references == null) {
                return null;
            }
            Object[] services = new Object[references.length];
            for (int i = 0; i < references.length; i++) {
                services[i] = bundleContext.getService(references[i]);
            }
            return services;
        } catch (org.osgi.framework.InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public Bundle getUsingBundle() {
        return null;
    }

    @Override
    public <S> ComponentInstance<S> getComponentInstance() {
        // Null here, unlike declarative services, which gives the component instance.
        return null;
    }

    @Override
    public void enableComponent(String name) {
    }

    @Override
    public void disableComponent(String name) {
    }

    @Override
    public ServiceReference<?> getServiceReference() {
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <S> ServiceReference<S> cast(ServiceReference<?> reference) {
        return (ServiceReference<S>) reference;
    }
}
