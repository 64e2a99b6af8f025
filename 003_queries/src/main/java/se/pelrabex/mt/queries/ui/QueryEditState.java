/*
 * Holds a fixed set of editing permissions for a query view: whether lists, the filter and the
 * type may be edited, plus a display mode.
 */
package se.pelrabex.mt.queries.ui;

public class QueryEditState {

    private final boolean listsEditable;

    private final boolean filterEditable;

    private final boolean typeEditable;

    private final Mode mode;

    public QueryEditState(boolean listsEditable, boolean filterEditable, boolean typeEditable,
                    Mode mode) {
        this.listsEditable = listsEditable;
        this.filterEditable = filterEditable;
        this.typeEditable = typeEditable;
        this.mode = mode;
    }

    public boolean isListsEditable() {
        return listsEditable;
    }

    public boolean isFilterEditable() {
        return filterEditable;
    }

    public boolean isTypeEditable() {
        return typeEditable;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Returns a new state with only the mode replaced; the three flags carry over and this
     * instance is unchanged.
     */
    public QueryEditState mode(Mode mode) {
        return new QueryEditState(listsEditable, filterEditable, typeEditable, mode);
    }

    public static enum Mode {
        VIEW,
        EDIT,
        VIEW_AND_EDIT
    }
}
