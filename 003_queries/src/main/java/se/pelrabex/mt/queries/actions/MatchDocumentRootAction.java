/*
 * Offers a query action that rewrites the content of writable documents whose content begins with
 * the value of an "mtDocumentRoot" variable, replacing that prefix with a "${key}" reference.
 * getCompatible creates the action only for document queries, and the constructor keeps only
 * documents the current user can write. performAction loads the root variables on a background
 * worker and shows a popup that previews the matches. The popup's first callback then runs the
 * rewrite on a second worker with a progress indicator, and reports the saved documents through
 * valuesUpdated.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MatchDocumentRootAction extends AbstractQueryAction<MTDocument> {
    private final MTStore store;

    /**
     * Returns an empty list unless the query's result type is DOCUMENT. values is a raw List that
     * is passed on as List<MTDocument>, so its elements must be MTDocument instances.
     */
    public static List<MatchDocumentRootAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<MatchDocumentRootAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent((type) -> {
            switch (type) {
                case DOCUMENT:
                    result.add(new MatchDocumentRootAction(store, shell, support, values));
                    break;
            }
        });
        return result;
    }

    /**
     * getValues() holds only documents that canUserWrite allows for the current user. If none pass
     * this filter, the action shows the no-selection tooltip and stays disabled.
     */
    private MatchDocumentRootAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTDocument> values) {
        super(shell, Babel.getInstance().getString("MatchDocumentRootAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/server_document.png")), support,
                values.stream().filter((m) -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));
        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        return Optional.of(Babel.getInstance().getString("MatchDocumentRootAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // True only when the result type is known, is DOCUMENT, and at least one writable document
        // remains.
        return getResultType(getSupport().getQuery()).map((type) -> (!getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT)).orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The roots are fetched once and then used both for the preview and for the rewrite, so
        // the popup shows exactly the prefixes that will be replaced.
        findDocumentRoots((roots) -> {
            MatchDocumentRootUI ui = new MatchDocumentRootUI(findMatches(getValues(), roots));
            getSupport().showPopup(ui, getToolTip(), () -> {
                matchDocumentRoots(roots);
            }, () -> {
            }, () -> true, invoker, p, true);
        });
    }

    /**
     * The repository lookup runs in doInBackground, off the event thread. done() runs on the event
     * thread, so the consumer can build Swing components. If the lookup fails, the consumer is not
     * called and the cause is rethrown there wrapped in a RuntimeException.
     */
    private void findDocumentRoots(Consumer<Collection<MTVariable>> consumer) {
        new SwingWorker<Collection<MTVariable>, Void>() {
            @Override
            protected Collection<MTVariable> doInBackground() throws Exception {
                return store.getCurrentRepository().findVariables("mtDocumentRoot").stream().collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    consumer.accept(this.get());
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
    }

    /**
     * Preview only: for each document whose content source is not "MANAGED", records the first
     * root (in collection order) whose value is a prefix of the content. The LinkedHashMap keeps
     * the documents in selection order, and documents with no matching root are left out.
     */
    private Map<MTDocument, MTVariable> findMatches(List<MTDocument> values, Collection<MTVariable> roots) {
        Map<MTDocument, MTVariable> matches = new LinkedHashMap<>();
        values.stream().forEach((value) -> {
            if (value.getContentSource().equals("MANAGED")) {
                return;
            } else {
                boolean contentChanged = false;
                String content = value.getContent();
                for (MTVariable root : roots) {
                    // Roots whose value is blank are skipped; an empty value would be a prefix of
                    // every content.
                    if (!root.getValue().trim().isEmpty() && content.startsWith(root.getValue())) {
                        matches.put(value, root);
                        break;
                    }
                }
            }
        });
        return matches;
    }

    /**
     * Shows progress bound to the future f, then rewrites on a worker thread after a 250 ms pause.
     */
    private void matchDocumentRoots(Collection<MTVariable> roots) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f, Babel.getInstance().getString("DocumentRootAction.updating"));
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() throws Exception {
                Thread.sleep(250);
                return matchDocumentRoots(MatchDocumentRootAction.this.getValues(), roots);
            }

            @Override
            protected void done() {
                try {
                    // f is completed before get(), so the progress indicator ends even when the
                    // background rewrite threw.
                    f.complete(null);
                    MatchDocumentRootAction.this.getSupport().valuesUpdated(this.get());
                    this.get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
    }

    /**
     * Uses the same prefix rule as findMatches, but changes and saves each matching document.
     * Returns only the documents whose save succeeded.
     */
    private List<Object> matchDocumentRoots(List<MTDocument> values, Collection<MTVariable> roots) {
        List<Object> updated = new ArrayList<>();
        values.stream().forEach((value) -> {
            if (value.getContentSource().equals("MANAGED")) {
                return;
            } else {
                boolean contentChanged = false;
                String oldContent = value.getContent();
                for (MTVariable root : roots) {
                    if (!root.getValue().trim().isEmpty() && oldContent.startsWith(root.getValue())) {
                        // Example: a root with key "docs" and value "/data/", applied to content
                        // "/data/a.txt", gives "${docs}a.txt".
                        String newContent = "${" + root.getKey() + "}" + oldContent.substring(root.getValue().length());
                        value.setContent(newContent);
                        contentChanged = true;
                        break;
                    }
                }
                if (contentChanged) {
                    try {
                        // If the save throws MTAccessException, the in-memory content is restored
                        // to its old value, the document is left out of the result, and an error
                        // is shown. Processing then continues with the next document.
                        value.save();
                        updated.add(value);
                    } catch (MTAccessException ex) {
                        value.setContent(oldContent);
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
                    }
                }
            }
        });
        return updated;
    }
}
