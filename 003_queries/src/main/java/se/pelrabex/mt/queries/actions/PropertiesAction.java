/*
 * Opens a properties view or editor for a single selected query result. getCompatible creates one
 * subclass per result type: model, symbol, subscriber or document source, with the subscriber
 * variant only for users who have the manage-workflow privilege. By default performAction passes
 * the one selected value to the subclass's showProperties. Subscribers instead overrides
 * performAction to open an editing popup, choosing a group panel or a single-subscriber panel. The
 * action is enabled only when exactly one value is selected and the subclass accepts the query's
 * result type.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.KeyStroke;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Action to show properties. 
 * This actions currently only works with a single selection.
 * 
 */
public abstract class PropertiesAction<T> extends AbstractQueryAction<T> {
    /**
     * Create properties action.
     * 
     * @param store the store
     * @param shell the shell
     * @param widgetFactory the widget factory
     * @param classification the classification
     * @param values the values
     * 
     * @return the action.
     */
    public static List<PropertiesAction> getCompatible(
        MTStore store,
        Shell shell,
        WidgetFactory widgetFactory,
        MTQueryActionProvider.Support classification,
        List values) {
        // The privilege is read once, before the switch, and only the SUBSCRIBER case uses it.
        final boolean hasWorkflowPrivilege = store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW);
        final List<PropertiesAction> result = new ArrayList<>();
        // When the query has no result type, or the type is not one of the four handled below, the
        // list is returned empty.
        getResultType(classification.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                    result.add(new Models(shell, classification, values));
                    break;
                case SYMBOL:
                    result.add(new Symbols(shell, classification, values));
                    break;
                case SUBSCRIBER:
                    // Without the privilege, subscriber results get no properties action at all.
                    if (hasWorkflowPrivilege) {
                        result.add(new Subscribers(store, shell, classification, values));
                    }
                    break;
                case DOCUMENT_SOURCES:
                    result.add(new DocumentSources(shell, classification, values));
                    break;
            }
        });
        return result;
    }
    
    /**
     * Create properties action for the side bar. 
     * Currently the same as the regular properties action. 
     * 
     * @param store the store
     * @param shell the shell
     * @param widgetFactory the widget factory
     * @param classification the classification
     * @param values the values
     * 
     * @return the action.
     */
    public static List<PropertiesAction> getSidebarCompatible(
        MTStore store,
        Shell shell,
        WidgetFactory widgetFactory,
        MTQueryActionProvider.Support classification,
        List values) {
        // The sidebar gets exactly the same list as the regular menu.
        return getCompatible(store, shell, widgetFactory, classification, values);
    }
    
    abstract void showProperties(T value);
    
    abstract boolean isEnabled(QueryBuilderFactory.QueryType queryType);

    /**
     * The name chosen by each subclass also serves as the tooltip when the selection is valid.
     */
    private PropertiesAction(Shell shell, String name, MTQueryActionProvider.Support classification, List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/information.png")), classification, values);
    }
    
    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }
    
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Depends on isEnabled requiring exactly one value; with an empty list, get(0) throws
        // IndexOutOfBoundsException.
        showProperties(getValues().get(0));
    }

    @Override
    public Optional<String> getToolTip() {
        // A size other than one covers both an empty selection and a multiple selection.
        if (getValues().size() != 1) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSingleSelection"));
        } else {
            return Optional.of(getName());
        }
    }
    
    @Override
    public boolean isEnabled() {
        // Without a result type, the action is disabled.
        return getResultType(getSupport().getQuery())
            .map(type -> getValues().size() == 1 && isEnabled(type))
            .orElse(false);
    }    
    
    /**
     * @return control + D
     */
    @Override
    public KeyStroke getShortCut() {
        // Ctrl+D triggers the action.
        return KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK);
    }
    
    private static class Models extends PropertiesAction<MTModel> {
        public Models(Shell shell, MTQueryActionProvider.Support classification, List<MTModel> values) {
            super(shell, Babel.getInstance().getString("PropertiesAction.model"), classification, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType queryType) {
            return queryType == QueryBuilderFactory.QueryType.MODEL;
        }
        
        @Override
        void showProperties(MTModel value) {
            getShell().edit(value, null);
        }
    }
    
    private static class Symbols extends PropertiesAction<MTSymbol> {
        public Symbols(Shell shell, MTQueryActionProvider.Support classification, List<MTSymbol> values) {
            super(shell, Babel.getInstance().getString("PropertiesAction.object"), classification, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType queryType) {
            return queryType == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        void showProperties(MTSymbol value) {
            getShell().edit(value, null);
        }
    }
    
    private static class Subscribers extends PropertiesAction<MTSubscriber> {
        private final MTStore store;
        
        public Subscribers(MTStore store, Shell shell, MTQueryActionProvider.Support classification, List<MTSubscriber> values) {
            super(shell, Babel.getInstance().getString("PropertiesAction.subscriber"), classification, values);
            this.store = store;
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType queryType) {
            // The privilege is checked again each time isEnabled runs, not only when the action is
            // created.
            return queryType == QueryBuilderFactory.QueryType.SUBSCRIBER 
                && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW);
        }
        
        @Override
        public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
            // A group subscriber gets the group editor; every other subscriber gets the
            // single-subscriber editor.
            final MTSubscriber subscriber = getValues().get(0);
            if (subscriber.isGroup()) {
                final EditSubscriberGroupPanel editor = new EditSubscriberGroupPanel(getValues().get(0), store);
                // Saving a group refreshes the whole result through resultUpdated.
                getSupport().showPopup(editor, Optional.empty(), () -> editor.saveChanges(getShell(), s -> getSupport().resultUpdated()), () -> {}, () -> true, invoker, p, true, true);
            }
            else {
                final EditSubscriberPanel editor = new EditSubscriberPanel(getValues().get(0), store);
                // Saving a single subscriber reports only the saved subscriber, wrapped in a
                // one-element list.
                getSupport().showPopup(editor, Optional.empty(), () -> editor.saveChanges(getShell(), s -> getSupport().valuesUpdated(Arrays.asList(s))), () -> {}, () -> true, invoker, p, true, true);
            }
        }

        /**
         * The base performAction, which calls this method, is overridden in this class, so the
         * editing happens in performAction above.
         */
        @Override
        void showProperties(MTSubscriber value) {
        }
    }
    
    /**
     * Document sources are opened in the shell's editor, in the same way as models and symbols.
     */
    private static class DocumentSources extends PropertiesAction<Document> {
        public DocumentSources(Shell shell, MTQueryActionProvider.Support classification, List<Document> values) {
            super(shell, Babel.getInstance().getString("PropertiesAction.document"), classification, values);
        }
        
        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType queryType) {
            return queryType == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES;
        }

        @Override
        void showProperties(Document value) {
            getShell().edit(value, null);
        }
    }
}
