// Stand-in for the Squiggle SQL builder's SelectQuery: a SELECT whose text has one table reference and one condition per line.
package com.truemesh.squiggle;

import java.util.ArrayList;
import java.util.List;

public class SelectQuery {

    private final List<String> columns = new ArrayList<>();
    private final List<String> tables = new ArrayList<>();
    private final List<String> criteria = new ArrayList<>();

    public SelectQuery addColumn(String column) {
        columns.add(column);
        return this;
    }

    public SelectQuery addTable(String table, String alias) {
        tables.add(table + " " + alias);
        return this;
    }

    /** Conditions are joined by AND, in the order they were added. */
    public SelectQuery addCriteria(String condition) {
        criteria.add(condition);
        return this;
    }

    @Override
    public String toString() {
        return "SELECT DISTINCT " + String.join(", ", columns) + "\nFROM\n" + String.join(",\n", tables)
                + (criteria.isEmpty() ? "" : "\nWHERE\n" + String.join(" AND\n", criteria));
    }
}
