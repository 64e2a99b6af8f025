// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import java.util.Collection;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/** Told of symbols added, changed and removed and of their revisions. */
public interface MTSymbolStoreListener {

    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    /** newModelRevisions: model revisions created along with the symbol's. */
    void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTWorkspace workspace,
            MTRepository repository);

    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);
}
