// Stand-in for the list-script library's DatabaseReader: runs the generated queries.
package se.pelrabex.tpp2.generators.sql;

import com.truemesh.squiggle.SelectQuery;

import java.util.Collection;

import se.pelrabex.tpp2.collections.Matrix;

public interface DatabaseReader<T> {

    /** The first column of every row. */
    Collection<T> read(SelectQuery select) throws Exception;

    Matrix<T> readMulticolum(SelectQuery select, int numColumn) throws Exception;
}
