// Stand-in for the host application's server entry (the server and credentials the user connects with).
package se.pelrabex.host;

import java.net.URI;

import se.pelrabex.extensions.store.connection.Server;

public class HostServer implements Server {

    private final URI url;
    private final String username;
    private final String password;

    public HostServer(URI url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public String getHostname() {
        return url.getHost();
    }

    @Override
    public int getHttpPort() {
        return url.getPort();
    }

    @Override
    public boolean isSsl() {
        return "https".equals(url.getScheme());
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
