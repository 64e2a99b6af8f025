/*
 * Query action that opens a single selected document. Managed documents go to the shell's editor;
 * other documents have their variables substituted to form a URL, which opens in the system
 * browser. getCompatible offers the action only when the query returns documents, and it is
 * enabled only with exactly one selected value. Substitution runs in a background worker, and the
 * URL is parsed and opened in done() on the event dispatch thread, where each kind of failure is
 * shown in a dialog.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class OpenLinkAction extends AbstractQueryAction<MTDocument> {

    private final MTStore store;

    /**
     * Returns an empty list unless the query's result type is DOCUMENT; the raw values list is
     * passed on as a list of documents.
     */
    public static List<OpenLinkAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<OpenLinkAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT:
                    result.add(new OpenLinkAction(store, shell, support, values));
                    break;
            }
        });
        return result;
    }

    private OpenLinkAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTDocument> values) {
        super(shell, Babel.getInstance().getString("OpenLinkAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/earth_link.png")), support, values);
        this.store = store;
    }

    @Override
    public Optional<String> getToolTip() {
        // When zero or several values are selected, the tooltip explains why the action is
        // disabled.
        if (getValues().size() != 1) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSingleSelection"));
        }
        return Optional.of(Babel.getInstance().getString("OpenLinkAction.description"));
    }

    @Override
    public boolean isEnabled() {
        return getValues().size() == 1;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Relies on exactly one value, which isEnabled requires.
        MTDocument document = getValues().get(0);
        if (document.getContentSource().equals("MANAGED")) {
            getShell().edit(document, null);
        } else {
            new TestLinkWorker(document).execute();
        }
    }

    /**
     * Turns the document into a URL string in the background and opens it once done.
     */
    private class TestLinkWorker extends SwingWorker<String, Void> {

        private final MTDocumentHeader document;

        public TestLinkWorker(MTDocumentHeader document) {
            this.document = document;
        }

        @Override
        protected String doInBackground() throws Exception {
            // Substitution uses whichever repository is current when the worker runs.
            MTVariableSubstitution subst = store.getCurrentRepository().createVariableSubstitution();
            return subst.substituteVariables(document);
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a substitution failure as ExecutionException, which the outer
                // catch handles.
                String urlString = get();
                URI uri;
                try {
                    // Going through URL first means the string must use a protocol java.net.URL
                    // accepts before it becomes a URI; either failure shows an invalid-URL error
                    // and stops.
                    URL url = new URL(urlString);
                    uri = url.toURI();
                } catch (MalformedURLException | URISyntaxException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null,
                            Babel.getInstance().getString("OpenLinkAction.invalidUrl"),
                            Babel.getInstance().getString("OpenLinkAction.invalidFormat"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    // Any failure to launch the browser, including a platform without desktop
                    // support, is logged and shown in an information dialog.
                    Desktop.getDesktop().browse(uri);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null,
                            Babel.getInstance().getString("OpenLinkAction.fileAccessDenied"),
                            Babel.getInstance().getString("Error"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (InterruptedException | ExecutionException ex) {
                // Failures during substitution are logged and shown to the user as an error.
                Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
                JOptionPane.showMessageDialog(null,
                        ex.getMessage(),
                        Babel.getInstance().getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
