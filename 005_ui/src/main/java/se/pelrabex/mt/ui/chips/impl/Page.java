/*
 * Lays out chips in wrapped lines, top to bottom. Each layout pass discards all lines and builds
 * one Span per model element. It fills Line panels greedily until a line reaches the page width,
 * then stacks the lines at full page width with their preferred heights.
 */
package se.pelrabex.mt.ui.chips.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.ListModel;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

public class Page<E> extends JPanel {
    private final ListModel<E> model;
    private final UIChecklistItemViewer<E> viewer;
    private final Consumer<Integer> chipTouched;

    public Page(ListModel<E> model, UIChecklistItemViewer<E> viewer, Consumer<Integer> chipTouched) {
        this.model = model;
        this.viewer = viewer;
        this.chipTouched = chipTouched;

        initComponents();
    }

    private void initComponents() {
        // No layout manager; layoutLines sets every line's bounds itself.
        setLayout(null);
    }

    @Override
    public void doLayout() {
        // Lines are rebuilt on every layout, so a width change or a model change always yields
        // fresh chips with current indices.
        createLines();
        layoutLines();
    }

    @Override
    public Dimension getPreferredSize() {
        int width = 0;
        int height = 0;

        for (int i = 0; i < getComponentCount(); i++) {
            Component child = getComponent(i);
            Rectangle b = child.getBounds();
            width = Math.max(width, b.width);
            // Height is the sum of the lines' heights as set by layoutLines.
            height += b.height;
        }
        return new Dimension(3, height);
    }

    private void createLines() {
        removeAll();

        Line<E> current = new Line<>();
        for (int i = 0; i < model.getSize(); i++) {
            // The loop index is passed in, so a click on this chip reports its position in the
            // model.
            Span<E> span = new Span<>(model.getElementAt(i), i, viewer, chipTouched);
            current.add(span);
            Dimension pref = current.getPreferredSize();

            if (pref == null) {
                throw new RuntimeException("Span component returned null preferred size");
            } else if (pref.width >= this.getWidth()) {
                if (current.getComponentCount() > 1) {
                    current.remove(span);
                    this.add(current);
                    current = new Line<>();
                    current.add(span);
                }

            }
        }

        // Adds the last, partly filled line; an empty model leaves the page with no lines.
        if (current.getComponentCount() > 0) {
            this.add(current);
        }
    }

    private void layoutLines() {
        int x = 0;
        int y = 0;

        for (int i = 0; i < getComponentCount(); i++) {
            @SuppressWarnings("unchecked")
            Line<E> line = (Line<E>) getComponent(i);
            Dimension pref = line.getPreferredSize();
            int height = pref.height;
            // x stays 0, so each line starts at the left edge and spans the whole page width.
            line.setBounds(x, y, getWidth(), height);
            y += height;
        }
    }
}
