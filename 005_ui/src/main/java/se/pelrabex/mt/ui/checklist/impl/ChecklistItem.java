package se.pelrabex.mt.ui.checklist.impl;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * One row of the checklist: its ID, its value once loaded, and whether it is selected.
 */
public interface ChecklistItem<ID, T> extends Comparable<ChecklistItem<ID, T>> {

    ID getID();

    /**
     * @return the value, or empty while it is still loading
     */
    Optional<T> getValue();

    /**
     * @return a future completed with the value as soon as it has loaded
     */
    CompletableFuture<T> getValueAsync();

    void setValue(T value);

    boolean isSelected();

    void setSelected(boolean selected);
}
