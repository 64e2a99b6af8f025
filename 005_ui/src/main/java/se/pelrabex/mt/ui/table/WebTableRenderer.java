package se.pelrabex.mt.ui.table;

import javax.swing.Icon;

/**
 * Gives the icon WebTableSVG draws for a classifier.
 */
public interface WebTableRenderer {

    Icon getIcon(Classifier classifier);
}
