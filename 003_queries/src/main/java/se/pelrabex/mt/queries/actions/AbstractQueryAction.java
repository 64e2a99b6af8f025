/*
 * Holds the state every query action shares: a shell, a display name, an icon, a support handle
 * and the list of values the action works on. Name and icon serve the action interface directly,
 * and the rest reach subclasses through protected getters. The static helper reads a query's
 * result type, which subclasses use to decide whether they apply.
 */
package se.pelrabex.mt.queries.actions;

import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Support;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;

public abstract class AbstractQueryAction<T> implements QueryAction<T> {
    private final Shell shell;
    private final String name;
    private final Icon icon;
    private final Support support;
    private final List<T> values;

    public AbstractQueryAction(Shell shell, String name, Icon icon, Support support, List<T> values) {
        this.shell = shell;
        this.name = name;
        this.icon = icon;
        this.support = support;
        this.values = values;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    protected Shell getShell() {
        return shell;
    }

    protected Support getSupport() {
        return support;
    }

    protected List<T> getValues() {
        return values;
    }

    /**
     * Returns empty when the query declares no result types. Otherwise only the first element the
     * iterator yields is converted, and QueryType.valueOf throws IllegalArgumentException for a
     * string that matches no constant.
     */
    protected static Optional<QueryType> getResultType(MTQuery query) {
        if(query.getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(QueryType.valueOf(query.getResultTypes().iterator().next()));
    }
}
