package se.pelrabex.mt.ui.table;

import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A classification matrix for WebTableSVG: rows and columns are classifiers with titles, and each
 * cell holds the classifiers where a row meets a column. Rows and columns may be groups, whose
 * colour is a hex string such as "#ff8800".
 */
public interface WebTableModel {

    int getRowCount();

    int getColumnCount();

    List<Classifier> getValuesAt(int row, int col);

    Classifier getRowClassifier(int row);

    Classifier getColumnClassifier(int col);

    String getRowTitle(int row);

    String getColumnTitle(int col);

    Optional<String> getRowGroupColor(int row);

    Optional<String> getColumnGroupColor(int col);

    boolean isRowGroup(int row);

    boolean isColumnGroup(int col);

    /**
     * @return the language the classifiers' hashes are made for
     */
    MTLanguage getLanguage();
}
