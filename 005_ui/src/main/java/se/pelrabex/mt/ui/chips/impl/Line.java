/*
 * Panel with a zero-inset MigLayout that holds one wrapped row of chips for Page.
 */
package se.pelrabex.mt.ui.chips.impl;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class Line<E> extends JPanel {

    public Line() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout("insets 0"));
    }

}
