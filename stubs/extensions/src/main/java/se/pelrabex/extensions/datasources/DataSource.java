// Stand-in for the host application's extension API: a repository data source whose server services the store calls.
package se.pelrabex.extensions.datasources;

public interface DataSource {

    /** Makes the data source ready for service calls. */
    void open();

    /** The implementation of the given server service interface. */
    <T> T getService(Class<T> serviceInterface);

    /** The implementation of the given REST service interface. */
    <T> T getRestService(Class<T> serviceInterface);
}
