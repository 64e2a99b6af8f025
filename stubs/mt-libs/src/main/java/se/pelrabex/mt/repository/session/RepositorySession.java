// Stand-in for the product's shared library se.pelrabex.mt.repository.session: the host's session on the open repository (a host service).
package se.pelrabex.mt.repository.session;

import se.pelrabex.extensions.store.MTStore;

public interface RepositorySession {

    /** The store of the open repository. */
    MTStore getStore();
}
