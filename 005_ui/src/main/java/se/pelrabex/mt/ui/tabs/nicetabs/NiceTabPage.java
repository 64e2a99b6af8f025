/*
 * Pairs a tab component with its content component and a mutable tab pane index that the layout
 * refreshes through setIndex. Equality and hash depend only on the tab component, so a page is
 * matched in maps and lists by its tab alone, whatever its index.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.util.Objects;

final class NiceTabPage {

    private int index;
    private final Component content;
    private final Component tab;

    public NiceTabPage(int index, Component tab, Component content) {
        // Negative indexes are rejected, and the tab must be non-null, while content may be null.
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        this.index = index;
        this.tab = Objects.requireNonNull(tab);
        this.content = content;
    }

    public int tabPaneIndex() {
        return index;
    }

    public Component tab() {
        return tab;
    }

    public Component content() {
        return content;
    }
    
    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int hashCode() {
        return tab.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NiceTabPage) {
            return ((NiceTabPage) obj).tab.equals(tab);
        }
        return false;
    }
    
    @Override
    public String toString() {
        return tab.toString() + " @ " + index;
    }

}
