// Stand-in for the host application's extension API: a repository server reached over the network.
package se.pelrabex.extensions.datasources;

public interface RemoteDataSource extends DataSource {

    /** The password sent with later calls. */
    void setPassword(String password);
}
