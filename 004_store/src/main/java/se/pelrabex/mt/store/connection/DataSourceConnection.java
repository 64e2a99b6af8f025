/*
 * Keeps the store and data source factory a concrete connection is built with, and tracks an open
 * flag that open and close toggle; subclasses supply the data source and say whether it is a
 * server connection.
 */
package se.pelrabex.mt.store.connection;

import java.io.IOException;

import se.pelrabex.extensions.datasources.DataSource;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Abstract base class for the store connection to data sources.
 */
public abstract class DataSourceConnection implements MTConnection {

    private final MTStoreImpl store;
    private final DataSourceFactory factory;
    /**
     * False until open is called; close resets it, and repeated calls leave it unchanged.
     */
    private boolean open;

    public DataSourceConnection(MTStoreImpl store, DataSourceFactory factory) {
        this.factory = factory;
        this.store = store;
    }

    @Override
    public abstract DataSource getDataSource();

    @Override
    public abstract boolean isServerConnection();

    /**
     * Only sets the flag; the declared exceptions let overriding subclasses throw them.
     */
    public void open() throws IOException, VersionException, DisabledUserException, MessageServiceException {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Package-private, so only classes in this package reach the store and factory.
     */
    MTStoreImpl getStore() {
        return store;
    }

    DataSourceFactory getFactory() {
        return factory;
    }
}
