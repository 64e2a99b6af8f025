// Stand-in for the host application's remote data source: the server stand-in's services over HTTP.
package se.pelrabex.mt.server.datasource;

import java.lang.reflect.Proxy;

import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.mt.server.ServletConnection;

/** Each service is a proxy that sends its calls through one connection, so they share one server session. */
public class RemoteDataSourceImpl implements RemoteDataSource {

    private final ServletConnection connection;

    public RemoteDataSourceImpl(String host, int port, boolean ssl, String username, String password) {
        connection = new ServletConnection(host, port, ssl, username, password);
    }

    @Override
    public void open() {
    }

    @Override
    public void setPassword(String password) {
        connection.setPassword(password);
    }

    @Override
    public <T> T getService(Class<T> serviceInterface) {
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(this, args) : connection.call(serviceInterface, method, args, false, false)));
    }

    @Override
    public <T> T getRestService(Class<T> serviceInterface) {
        return getService(serviceInterface);
    }
}
