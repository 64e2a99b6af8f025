// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.awt.Component;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/** A service offering actions on the values of a query result. */
public interface MTQueryActionProvider {

    /** Where an action is placed: HIGH first, LOW last or in overflow menus. */
    enum Priority {
        HIGH, NORMAL, LOW
    }

    /** An action on result values of type T; actions sort by name. */
    interface QueryAction<T> extends Comparable<QueryAction> {

        String getName();

        Icon getIcon();

        boolean isEnabled();

        void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler);

        default Priority getPriority() {
            return Priority.NORMAL;
        }

        default Optional<String> getToolTip() {
            return Optional.empty();
        }

        /** Key binding in the result view, or null. */
        default KeyStroke getShortCut() {
            return null;
        }

        default boolean isToolbarAction() {
            return true;
        }

        default boolean isContextAction() {
            return true;
        }

        /** A lazy action stands for a submenu whose actions loadLazyActions builds when opened. */
        default boolean isLazy() {
            return false;
        }

        default List<? extends QueryAction> loadLazyActions() {
            return Collections.emptyList();
        }

        @Override
        default int compareTo(QueryAction other) {
            return getName().compareTo(other.getName());
        }
    }

    /** Collects values into a view of locked revisions. */
    interface RevisionHandler {

        void addLockedRevision(Object value);

        void showLockedRevisions();
    }

    /** What the result view hands to actions. */
    interface Support {

        Optional<String> getQueryID();

        MTQuery getQuery();

        Optional<MTQueryResult> getQueryResult();

        Component getResultComponent();

        boolean isEmptySelection();

        List<Object> getAllValues();

        RevisionHandler createRevisionHandler(Component invoker, Point p);

        /**
         * Shows content in a popup at p on the invoker. OK and cancel buttons appear for non-null
         * callbacks; OK needs inputValid. A popup that is not hideable is modal.
         */
        JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable);

        /** A hideable popup. */
        default JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p) {
            return showPopup(content, description, onOk, onCancel, inputValid, invoker, p, true);
        }

        /** The last flag has no counterpart in the popup this view shows and is not used. */
        default JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable, boolean unused) {
            return showPopup(content, description, onOk, onCancel, inputValid, invoker, p, hideable);
        }

        void showError(String errorMessage);

        void valueAdded(Object value);

        void valuesUpdated(List<Object> values);

        void valuesRemoved(List<Object> values);

        /** Runs the query again. */
        void resultUpdated();
    }

    /** The actions for the values, in groups. */
    List<List<QueryAction>> getActions(Support support, List<Object> values);

    List<QueryAction> getSidebarActions(Support support, List<Object> selectedValues);
}
