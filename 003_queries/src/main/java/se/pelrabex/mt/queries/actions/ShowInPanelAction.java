/*
 * Offers a query action that sets the document flag read by isShowInPanel and written by
 * setShowInPanel on or off for the writable documents in a query result. getCompatible creates the
 * action only for document queries, and the constructor drops documents the user cannot write.
 * performAction shows a SingleUpdateUI popup offering off and on. setShowInPanel then applies the
 * choice on a SwingWorker, changing and saving each document while a progress indicator runs, and
 * reports the changed documents to the query support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ShowInPanelAction extends AbstractQueryAction<MTDocument> {

    private final MTStore store;

    public static List<ShowInPanelAction> getCompatible(MTStore store, Shell shell,
            WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<ShowInPanelAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT:
                    result.add(new ShowInPanelAction(store, shell, support,
                            values));
                    break;
                default:
            }
        });
        return result;
    }

    private ShowInPanelAction(MTStore store, Shell shell,
            MTQueryActionProvider.Support support,
            List<MTDocument> values) {
        // Only documents the user can write become the action's values, so the tooltip and the
        // enabled state reflect writable documents only.
        super(shell,
                Babel.getInstance().getString("ShowInPanelAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")),
                support,
                values.stream()
                        .filter(m -> m.canUserWrite())
                        .collect(Collectors.toList()));
        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("ShowInPanelAction.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver_earth.png"));
    }

    @Override
    public Optional<String> getToolTip() {
        // The list is also empty when every selected document was dropped as read-only.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        return Optional.of(Babel.getInstance().getString("ShowInPanelAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled only for a DOCUMENT result type with at least one writable document; when no
        // type is found, it is disabled.
        return getResultType(getSupport().getQuery())
                .map(type -> !getValues().isEmpty()
                && type == QueryBuilderFactory.QueryType.DOCUMENT)
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Offers false then true, with no initial value, no empty entry and no creator. The combo
        // therefore starts on false, and save always passes Optional.of the chosen Boolean, so
        // value.get() below has a value.
        SingleUpdateUI<Boolean> ui = new SingleUpdateUI<Boolean>(
                Arrays.asList(false, true),
                Optional.empty(), false, Optional.empty()) {
            @Override
            String getNoSelectionText() {
                return Babel.getInstance().getString("ShowInPanelAction.off");
            }

            @Override
            String getValueText(Boolean value) {
                if (value) {
                    return Babel.getInstance().getString("ShowInPanelAction.on");
                }
                return Babel.getInstance().getString("ShowInPanelAction.off");

            }

            @Override
            Icon getValueIcon(Boolean value) {
                return new HiDpiIcon(URLS.createURL("icon:t16/" + (value ? "check.png" : "trash.png")));
            }
        };
        // The first callback applies the chosen flag to all values; the second does nothing.
        getSupport().showPopup(ui, getToolTip(), () -> {
            ui.save(value -> setShowInPanel(getValues(), value.get().booleanValue()));
        }, () -> {
        }, ui::isInputValid, invoker, p, true);
    }

    private void setShowInPanel(List<MTDocument> documents, boolean showInPanel) {
        // Handed to showProgress, and completed in done once the background work has finished.
        CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f, Babel.getInstance().getString("ShowInPanelAction.updating"));
        SwingWorker<List<Object>, Void> worker = new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() throws Exception {
                Thread.sleep(250);
                // Collects only the documents that were changed and saved; done reports exactly
                // these.
                List<Object> updated = new ArrayList<>();
                documents.stream().forEach(doc -> {
                    // Only documents whose flag differs are changed and saved. A document that
                    // fails with MTAccessException keeps its old flag, is logged and reported, and
                    // the rest continue.
                    if (showInPanel != doc.isShowInPanel()) {
                        try {
                            doc.setShowInPanel(showInPanel);
                            doc.save();
                            updated.add(doc);
                        } catch (MTAccessException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            doc.setShowInPanel(!showInPanel);
                            getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
                        }
                    }
                });
                return updated;
            }

            @Override
            protected void done() {
                try {
                    // The future is completed before get, so it is completed even when get throws;
                    // a failure in doInBackground then surfaces as a RuntimeException on the event
                    // dispatch thread.
                    f.complete(null);
                    // The raw cast passes the saved documents on as the updated values.
                    getSupport().valuesUpdated((List) get());
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        worker.execute();
    }

}
