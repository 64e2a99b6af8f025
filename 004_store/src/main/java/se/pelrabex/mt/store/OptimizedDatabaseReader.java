/*
 * Adapts the store's SQL runner to the DatabaseReader interface, so that SQL built as SelectQuery
 * objects returns Long IDs. Each read prints the SQL text to standard output and hands it to
 * runSql.
 */
package se.pelrabex.mt.store;

import com.truemesh.squiggle.SelectQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;

public class OptimizedDatabaseReader implements DatabaseReader<Long> {

    MTStoreImpl store;

    public OptimizedDatabaseReader(MTStoreImpl store) {
        this.store = store;
    }
    
    public Collection<Long> read(SelectQuery select) {
        System.out.println("ODR: " + select.toString());
        return store.runSql(select.toString());
    }

    public Matrix<Long> readMulticolum(SelectQuery select, int numColumn) {
        System.out.println("ODR: " + select.toString());
        Matrix<Long> matrix = new Matrix<Long>(numColumn);
        // A single column reuses read and wraps each value as a one-element row. Otherwise the
        // store's map result is flattened into key, value rows, one row per value in each entry's
        // list.
        if(numColumn == 1) {
            read(select).forEach(row -> matrix.add(new Long[]{row}));
        } else {
            try {
                Map<Long, List<Long>> map = store.runSql(select.toString(), 0);
                for(Map.Entry<Long, List<Long>> entry : map.entrySet()) {
                    Long key = entry.getKey();
                    for(Long value : entry.getValue())
                        matrix.add(new Long[]{key, value});
                }
            } catch(RuntimeException ex) {
                // When the cause is a ClassNotFoundException, the SQL is logged as the message
                // parameter. Every RuntimeException is rethrown unchanged. The logger's
                // MessageFormat renders the doubled quote as a single one.
                if(ex.getCause() instanceof ClassNotFoundException)
                    Logger.getLogger(OptimizedDatabaseReader.class.getName()).log(Level.SEVERE, "The following sql made the server throw an exception that we can''t serialize, check server log for more info: {0}", select.toString());
                throw ex;
            }
        }
        return matrix;
    }
    
    
}
