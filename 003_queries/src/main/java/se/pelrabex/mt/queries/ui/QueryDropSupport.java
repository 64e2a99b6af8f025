/*
 * Handles drag-and-drop imports for query views: document, symbol or model lists dropped onto a
 * model, and document or model lists dropped onto a symbol. Edges, vertices and drops without
 * context are refused. Each canImport overload accepts exactly the flavors its importData overload
 * handles, and importData throws IllegalStateException for any other combination. The store and
 * builder factory come in through the protected setters and stay null until set, yet
 * notifications, the extension lookup and the model-list import all read them. Document and model
 * imports onto a model run on SwingWorker threads; the others act on the calling thread and only
 * queue saves.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.datatransfer.ModelList;
import se.pelrabex.extensions.datatransfer.SymbolList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;

public class QueryDropSupport implements DropImport {

    /**
     * Both references are read from SwingWorker background threads as well as from the thread
     * handling the drop.
     */
    private final AtomicReference<MTStore> store;
    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory;

    public QueryDropSupport() {
        this.store = new AtomicReference<>();
        this.builderFactory = new AtomicReference<>();
    }

    protected void setStore(MTStore store) {
        this.store.set(store);
    }

    protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
        // The cast means only a QueryBuilderFactoryImpl is accepted; any other implementation
        // fails here with ClassCastException.
        this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteModel dropTarget, Point dropLocation) {
        if (flavor.match(DocumentList.getFlavor())) {
            return true;
        }
        if (flavor.match(SymbolList.getFlavor())) {
            return true;
        }
        if (flavor.match(ModelList.getFlavor())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteEdge dropTarget, Point dropLocation) {
        return false;
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation) {
        return false;
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteSymbol dropTarget, Point dropLocation) {
        // Symbols cannot be dropped onto a symbol, only documents and models.
        if (flavor.match(DocumentList.getFlavor())) {
            return true;
        }
        if (flavor.match(ModelList.getFlavor())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canImportContextless(DataFlavor flavor) {
        return false;
    }

    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor,
            MTCompleteModel model, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        // Documents already connected to the model, compared by global ID, are skipped. The model
        // is saved only when at least one document was connected, and the returned flag decides
        // whether the completion notification appears.
        if (flavor.match(DocumentList.getFlavor())) {
            DocumentList documents = (DocumentList)data;
            // Goes through the SwingWorker helper, so this future completes only after the
            // background work has finished; the onComplete action is empty here.
            return importData(() -> {
                    boolean updated = false;
                    for (Document doc : documents) {
                        if (!model.getConnectedDocumentIDs().contains(doc.getGlobalID())) {
                            model.connectDocument(doc);
                            updated = true;
                        }
                    }
                    if (updated) {
                        model.save();
                    }
                    return updated;
                }, errorHandler, () -> { },
                Babel.getInstance().getString("QueryDropSupport.documentsOnModel"));
        }
        if (flavor.match(SymbolList.getFlavor())) {
            // Places symbols synchronously in a row and changes the caller's Point. Each vertex is
            // added at dropLocation with its x pinned to the current drop x, then dropLocation.x
            // moves past its right edge plus 30. For example, a drop at x=100 with widths 120 and
            // 80 places the vertices at 100 and 250 and leaves x at 360.
            for (MTSymbol symbol : (SymbolList)data) {
                MTCompleteVertex vertex = model.addSymbol(symbol, dropLocation);
                Rectangle bounds = vertex.getBounds();
                bounds.x = dropLocation.x;
                vertex.setBounds(bounds);
                vertex.queueSave(errorHandler);
                dropLocation.x = vertex.getBounds().x + vertex.getBounds().width + 30;
            }
            // Saves are only queued, so the future reports true at once without waiting for them.
            return CompletableFuture.completedFuture(true);
        }
        if (flavor.match(ModelList.getFlavor())) {
            // Symbol lookup, creation and saving run in the background; adding vertices to the
            // target model happens afterwards in done on the event thread.
            SwingWorker<List<MTCompleteSymbol>,Void> worker = new SwingWorker<List<MTCompleteSymbol>,Void>() {
                @Override
                protected List<MTCompleteSymbol> doInBackground() throws Exception {
                    List<MTCompleteSymbol> result = new ArrayList<>();
                    for (MTModel m : (ModelList)data) {
                        // Maps the model's type to a default symbol type id; a model whose id
                        // matches no extension symbol type is skipped with no message.
                        findSymbolType(getDefaultSymbolType(m.getTypeID())).ifPresent(type -> {
                            // Reuse an existing symbol with the model's title, otherwise create a new one
                            MTCompleteSymbol symbol = store.get().getCurrentWorkspace().createQuery().symbols().selectAll()
                                    .withPattern(m.getTitle(), store.get().getCurrentLanguage(), false, true)
                                    .execute().getCompleteIterator(MTCompleteSymbol.class).stream()
                                    .filter(s -> s.getTitle().equals(m.getTitle()))
                                    .findAny().orElse(
                                            store.get().getCurrentWorkspace().createSymbol(
                                                    (SymbolVariant)type.getVariants().get(0),
                                                    UUID.randomUUID().toString()
                                            )
                                    );
                            // There are three cases. A symbol with ID 0 gets the model's title in
                            // every current language and a breakdown list holding only this
                            // model's UUID. An existing symbol gets the UUID appended if it is
                            // missing. A symbol that already lists the UUID is used without
                            // saving.
                            boolean shouldSave = true;
                            if (symbol.getID() == 0) {
                                store.get().getCurrentLanguages().stream().forEach(lang -> symbol.setTitle(lang, m.getTitle(lang)));
                                symbol.setBreakdownUUIDs(new ArrayList<>(Arrays.asList(m.getUUID())));
                            } else if (!symbol.getBreakdownUUIDs().contains(m.getUUID())) {
                                Collection<String> breakdowns = new ArrayList<>(symbol.getBreakdownUUIDs());
                                breakdowns.add(m.getUUID());
                                symbol.setBreakdownUUIDs(breakdowns);
                            } else {
                                shouldSave = false;
                            }
                            // An MTRemoteChangeException from save goes to the handler and leaves
                            // this symbol out of the result, so no vertex is placed for it. Other
                            // exceptions escape doInBackground and surface through get in done.
                            try {
                                if (shouldSave) {
                                    symbol.save();
                                }
                                result.add(symbol);
                            } catch (MTRemoteChangeException ex) {
                                errorHandler.remoteChangeException(ex);
                            }
                        });
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // get rethrows a background failure as ExecutionException, which is
                        // reported as an unknown error and rethrown. Vertices here are spaced with
                        // a gap of 50 rather than 30.
                        for (MTSymbol symbol : get()) {
                            MTCompleteVertex vertex = model.addSymbol(symbol, dropLocation);
                            vertex.queueSave(errorHandler);
                            dropLocation.x = vertex.getBounds().x + vertex.getBounds().width + 50;
                        }
                    } catch (Exception ex) {
                        errorHandler.unknownError(ex);
                        throw new RuntimeException(ex);
                    }
                }
            };
            worker.execute();
            // The future is already complete with true when returned; it neither waits for the
            // worker nor reflects whether any symbol was placed.
            return CompletableFuture.completedFuture(true);
        }
        // Reached only for flavors that canImport rejects for a model target.
        throw new IllegalStateException("Import not supported.");
    }

    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteEdge dropTarget, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        throw new IllegalStateException("Import not supported.");
    }

    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        throw new IllegalStateException("Import not supported.");
    }

    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        if (flavor.match(DocumentList.getFlavor())) {
            // Runs synchronously. Documents are connected only if their global ID is not yet on
            // the symbol. The save is queued and an info notification is shown only when something
            // changed, and the future carries that flag.
            boolean added = false;
            for (Document doc : (DocumentList)data) {
                if (!symbol.getConnectedDocumentIDs().contains(doc.getGlobalID())) {
                    symbol.connectDocument(doc);
                    added = true;
                }
            }
            if (added) {
                symbol.queueSave(errorHandler);
                shell().addNotification(ShellNotification
                        .newShellNotification(ShellNotification.Category.INFO,
                                Babel.getInstance().getString("QueryDropSupport.documentsOnObject"), "",
                                false,16000));
            }
            return CompletableFuture.completedFuture(added);
        }
        if (flavor.match(ModelList.getFlavor())) {
            boolean added = false;
            // Works on a copy that grows inside the loop, so duplicates within the dropped list
            // are caught too. Existing [u1] plus dropped u1, u2, u2 gives [u1, u2] and added true;
            // the symbol is left untouched when nothing is new.
            List<String> breakdowns = new ArrayList<>(symbol.getBreakdownUUIDs());
            for (MTModel model : (ModelList)data) {
                if (!breakdowns.contains(model.getUUID())) {
                    breakdowns.add(model.getUUID());
                    added = true;
                }
            }
            if (added) {
                symbol.setBreakdownUUIDs(breakdowns);
                symbol.queueSave(errorHandler);
                shell().addNotification(ShellNotification
                        .newShellNotification(ShellNotification.Category.INFO,
                                Babel.getInstance().getString("QueryDropSupport.breakdownsOnObject"), "",
                                false,16000));
            }
            return CompletableFuture.completedFuture(added);
        }
        throw new IllegalStateException("Import not supported.");
    }

    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor) {
        throw new IllegalStateException("Import not supported.");
    }

    /**
     * Scans the symbol types of every extension from the builder factory's type helper and returns
     * any one whose ID equals the given id, or empty if none does.
     */
    private Optional<SymbolType> findSymbolType(String id) {
        return extensions().stream()
                .flatMap(ext -> ext.getSymbolTypes().stream())
                .filter(type -> id.equals(type.getID()))
                .map(t -> t)
                .findAny();
    }

    /**
     * Maps a model type id to the id of the symbol type created for it. Unknown ids, GENERAL_MODEL
     * and PROCESS_MODEL all give PROCESS, and a null argument throws NullPointerException from the
     * string switch.
     */
    private String getDefaultSymbolType(String modelType) {
        switch (modelType) {
        case "GENERAL_MODEL":
            return "PROCESS";
        case "INTERESTED_PARTY_MODEL":
            return "INTERESTED_PARTY";
        case "REQUIREMENT_MODEL":
            return "REQUIREMENT";
        case "PROCESS_MODEL":
            return "PROCESS";
        case "PRODUCT_MODEL":
            return "BUSINESS_OBJECT";
        case "PROJECT_MODEL":
            return "PROJECT";
        case "ORGANISATION_MODEL":
            return "ORGANISATION";
        case "APPLICATION_MODEL":
            return "APPLICATION";
        default:
            return "PROCESS";
        }
    }

    /**
     * Work for the helper below, run on a background thread: it returns whether anything changed
     * and may throw MTRemoteChangeException.
     */
    private interface Importer {
        boolean importData() throws MTRemoteChangeException;
    }

    /**
     * Runs the importer on a SwingWorker and returns the worker itself as the future, so callers
     * get the importer's result once it finishes. Later, done runs on the event thread. After a
     * success it runs onComplete, and it shows completeMessage only when the result is true.
     */
    private Future<Boolean> importData(Importer importer, MTRemoteChangeHandler errorHandler, Runnable onComplete,
            String completeMessage) {
        SwingWorker<Boolean,Void> worker = new SwingWorker<Boolean,Void>() {

            @Override
            protected Boolean doInBackground() throws Exception {
                return importer.importData();
            }

            @Override
            protected void done() {
                try {
                    boolean imported = get();
                    onComplete.run();
                    if (imported) {
                        shell().addNotification(ShellNotification
                                .newShellNotification(ShellNotification.Category.INFO, completeMessage, "",
                                        false,16000));
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // A remote change failure goes to the handler and is not rethrown. Anything
                    // else, including interruption, whose cause is normally null, is reported as
                    // an unknown error and rethrown as RuntimeException; onComplete is skipped
                    // either way.
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        errorHandler.remoteChangeException((MTRemoteChangeException) ex.getCause());
                    } else {
                        errorHandler.unknownError(ex);
                        throw new RuntimeException(ex);
                    }
                }
            }
        };
        worker.execute();
        return worker;
    }

    private Shell shell() {
        // setBuilderFactory must have run first; otherwise builderFactory.get() is null and this
        // throws NullPointerException.
        return builderFactory.get().getContext().getShell();
    }

    private List<ModelExtension> extensions() {
        return builderFactory.get().getContext().getTypeHelper().getExtensions();
    }
}
