/*
 * Offers a query action that lets the user add or remove document types on the documents of a
 * document query that the current user may write. getCompatible creates the action only for
 * DOCUMENT queries, and performAction loads all document type headers off the Swing event thread,
 * sorted by title, then opens a MultiUpdateUI popup driven by the model from createModel. The
 * model changes types on documents in memory only, and persist then saves the changed documents in
 * a second background worker while a progress indicator runs, reporting the saved ones back to the
 * support. A title-to-type function lets the popup create new types through createDocumentType.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Specialized action to update documents document type.
 */
public class DocumentTypeAction extends AbstractQueryAction<MTDocument> {

    /**
     * Source of the current user, repository and languages used by the constructor, the loader and
     * createDocumentType.
     */
    private final MTStore store;

    /**
     * Returns one action when the query's result type is present and is DOCUMENT, otherwise an
     * empty list.
     */
    public static List<DocumentTypeAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<DocumentTypeAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT:
                    result.add(new DocumentTypeAction(store, shell, support, values));
                    break;
            }
        });
        return result;
    }

    /**
     * Only documents the current user can write are kept as values, so selecting 5 documents of
     * which 2 are read-only leaves 3 to update.
     */
    private DocumentTypeAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTDocument> values) {
        super(shell, Babel.getInstance().getString("DocumentTypeAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/tag.png")),
                support, values.stream()
                        .filter(m -> m.canUserWrite(store.getCurrentUser()))
                        .collect(Collectors.toList()));
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        // An empty list also results when every selected document was filtered out as not
        // writable.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        return Optional.of(Babel.getInstance().getString("DocumentTypeAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the result type is known, equals DOCUMENT and at least one writable
        // document remains.
        return getResultType(getSupport().getQuery())
                .map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT)
                .orElse(false);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTDocumentTypeHeader>, Void>() {
            @Override
            protected List<MTDocumentTypeHeader> doInBackground() throws Exception {
                // Titles are compared with String.compareTo, so ordering is case-sensitive; the
                // repository's collection is cast to a typed list.
                return (List<MTDocumentTypeHeader>) store.getCurrentRepository().findDocumentTypeHeaders()
                        .stream()
                        .sorted((a, b) -> a.getTitle().compareTo(b.getTitle()))
                        .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    List values = getValues();
                    // get rethrows any failure of the loader as ExecutionException, which is
                    // wrapped below into a RuntimeException on the event thread.
                    List<MTDocumentTypeHeader> list = get();

                    MultiUpdateUI.MultiUpdateModel<MTDocument, MTDocumentTypeHeader> model = createModel();
                    MultiUpdateUI<MTDocument, MTDocumentTypeHeader> ui = new MultiUpdateUI<>(
                            values, list, model,
                            Optional.of((Function<String, MTDocumentTypeHeader>) (title) -> createDocumentType(title)));

                    // Confirming calls ui.save, cancelling does nothing, and ui.isInputValid
                    // decides whether confirming is allowed.
                    getSupport().showPopup(ui,
                            Optional.of(Babel.getInstance().getString("DocumentTypeAction.description")),
                            ui::save,
                            () -> {
                            }, ui::isInputValid,
                            invoker, p, true
                    );
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private MTDocumentType createDocumentType(String name){
        // A random UUID is the identifier, so two types created with the same title stay distinct;
        // the given name becomes the title in every current language and the type is saved before
        // it is returned.
        MTDocumentType t=store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
        store.getCurrentLanguages().forEach(lang -> t.setTitle(lang, name));
        t.save();
        return t;
    }

    private MultiUpdateUI.MultiUpdateModel<MTDocument, MTDocumentTypeHeader> createModel() {
        return new MultiUpdateUI.MultiUpdateModel<MTDocument, MTDocumentTypeHeader>() {

            @Override
            public String getValueTitle(MTDocumentTypeHeader value) {
                return value.getTitle();
            }

            @Override
            public Icon getValueIcon(MTDocumentTypeHeader value) {
                return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
            }

            @Override
            public boolean isSet(MTDocument target, MTDocumentTypeHeader value) {
                // Membership relies on the document's type list matching the header through
                // contains and its equality.
                return target.getDocumentTypes().contains(value);
            }

            @Override
            public boolean set(MTDocument target, MTDocumentTypeHeader value) {
                // Returns whether the document changed: false when the type is already present,
                // true after adding it.
                if (target.getDocumentTypes().contains(value)) {
                    return false;
                } else {
                    target.addDocumentType(value);
                    return true;
                }
            }

            @Override
            public boolean unset(MTDocument target, MTDocumentTypeHeader value) {
                // Mirrors set: true only when the type was present and has been removed.
                if (target.getDocumentTypes().contains(value)) {
                    target.removeDocumentType(value);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void persist(Collection<MTDocument> updatedTargets) {
                // Completed in done, which ends the progress display started on the next line.
                CompletableFuture<Void> f = new CompletableFuture<>();
                getShell().showProgress(f, Babel.getInstance().getString("DocumentTypeAction.updating"));
                new SwingWorker<List<Object>, Void>() {

                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        Thread.sleep(250);

                        List<Object> updated = new ArrayList<>();
                        // Each document is saved on its own; an MTAccessException is logged and
                        // leaves that document out of the result while the rest continue, but any
                        // other exception ends the worker and makes get in done throw.
                        updatedTargets.stream().forEach((value) -> {
                            try {
                                value.save();
                                updated.add(value);
                            } catch (MTAccessException ex) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            }
                        });

                        return updated;
                    }

                    @Override
                    protected void done() {
                        try {
                            // The progress future is completed before get, so the indicator ends
                            // even when get throws.
                            f.complete(null);
                            // Only documents that saved without error are reported as updated.
                            getSupport().valuesUpdated((List) get());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }

        };
    }

}
