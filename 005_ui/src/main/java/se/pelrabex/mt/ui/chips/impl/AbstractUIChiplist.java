/*
 * Scroll pane that shows a Page of chips for a list model and forwards chip clicks to registered
 * listeners. The page receives fireChipTouched as its click callback. Any add, remove or change
 * event in the model triggers a full rebuild of the page's lines, followed by revalidation and
 * repaint.
 */
package se.pelrabex.mt.ui.chips.impl;

import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.chips.ChipTouchedListener;

public abstract class AbstractUIChiplist<E> extends JScrollPane {
    private static final Logger LOG = Logger.getLogger(AbstractUIChiplist.class.getName());
    private final Page<E> page;

    private final EventListenerList listeners = new EventListenerList();

    public AbstractUIChiplist(ListModel<E> model, UIChecklistItemViewer<E> viewer) {
        // The page needs its click callback at creation; this::fireChipTouched ties its clicks to
        // the listener list below.
        this.page = new Page<>(model, viewer, this::fireChipTouched);

        model.addListDataListener(new ModelChangedListener());
        initComponents();
    }

    public void addChipTouchedListener(ChipTouchedListener listener) {
        listeners.add(ChipTouchedListener.class, listener);
    }

    public void removeChipTouchedListener(ChipTouchedListener listener) {
        listeners.remove(ChipTouchedListener.class, listener);
    }

    public void setEmptyText(String ignoredText) {
        LOG.info("Not yet implemented");
    }

    private void initComponents() {
        setViewportView(page);
        // No horizontal scrolling: Page wraps chips into lines fitted to its own width, and a
        // vertical bar appears only once the lines outgrow the view.
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    private void fireChipTouched(int rowIndex) {
        // Each registered listener receives the model index of the touched chip.
        for (ChipTouchedListener listener : listeners.getListeners(ChipTouchedListener.class)) {
            listener.chipTouched(rowIndex);
        }
    }

    private void modelChanged() {
        // Calls doLayout directly because Page rebuilds its lines there; revalidate then lets the
        // scroll pane pick up the new preferred height, and repaint redraws the changed chips.
        page.doLayout();
        this.revalidate();
        this.repaint();
    }

    private class ModelChangedListener implements ListDataListener {
        /**
         * All three model events are handled alike: any change rebuilds every chip.
         */
        @Override
        public void intervalAdded(ListDataEvent ignored) {
            modelChanged();
        }

        @Override
        public void intervalRemoved(ListDataEvent ignored) {
            modelChanged();
        }

        @Override
        public void contentsChanged(ListDataEvent ignored) {
            modelChanged();
        }
    }

}
