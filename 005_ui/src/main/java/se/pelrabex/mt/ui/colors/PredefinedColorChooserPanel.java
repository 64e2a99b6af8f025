/*
 * Shows a list of named, saved colors in a color chooser panel, beside a vertical toolbar with a
 * save button and a remove button. buildChooser creates the list, loads it from disk and wires its
 * selection both ways. Selecting a single entry pushes its color into the chooser's selection
 * model, and updateChooser does the reverse by selecting the entry whose color matches the model.
 * The save action asks for a name and stores the chooser's current color, and the remove action
 * asks for confirmation before deleting the selected entries. The constructor runs initComponents,
 * so listPanel and toolBar exist before buildChooser adds to them.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class PredefinedColorChooserPanel extends AbstractColorChooserPanel {

    /**
     * Created in buildChooser, so it is null until the panel is installed in a chooser;
     * updateChooser and both toolbar actions depend on it.
     */
    private PredefinedColorsList list;
    /**
     * Kept as a field so the list's selection listener can enable it only while at least one entry
     * is selected.
     */
    private Action removeAction;

    /**
     * Creates new form PredefinedColorChooserPanel
     */
    public PredefinedColorChooserPanel() {
        initComponents();
    }

    /**
     * Only delegates; the superclass install step calls buildChooser and then updateChooser, which
     * is what creates and syncs the list.
     */
    @Override
    public void uninstallChooserPanel(JColorChooser enclosingChooser) {
        super.uninstallChooserPanel(enclosingChooser);
    }

    @Override
    public void installChooserPanel(JColorChooser enclosingChooser) {
        super.installChooserPanel(enclosingChooser);
    }

    @Override
    public void updateChooser() {
        // With no selection model there is nothing to sync, so the list selection is left as it
        // is.
        final ColorSelectionModel model = getColorSelectionModel();
        if (model != null) {
            final Color color = model.getSelectedColor();
            // selectEntry clears the selection first and picks only the first entry with an equal
            // color, so a color not in the list leaves nothing selected.
            list.selectEntry(color);
        }
    }

    @Override
    public Icon getSmallDisplayIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png"));
    }

    @Override
    public Icon getLargeDisplayIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t48/painters_palette.png"));
    }

    @Override
    public String getDisplayName() {
        return UIBabel.getInstance().getString("PredefinedColorChooserPanel.title");
    }

    @Override
    protected void buildChooser() {
        list = new PredefinedColorsList(ListSelectionModel.SINGLE_SELECTION);
        list.loadFromProperties();
        // Intermediate drag events are skipped, and getSelectedColor gives null for zero or
        // several selected entries, so only a single selection changes the chooser's color.
        list.addListSelectionListener((e) -> {
            if (!e.getValueIsAdjusting()) {
                final Color newColor = list.getSelectedColor();
                if (newColor != null) {
                    getColorSelectionModel().setSelectedColor(newColor);
                }
                // Remove is enabled for one or more selected entries, even though only a single
                // selection sets the color.
                removeAction.setEnabled(list.getSelectedIndices().length > 0);
            }
        });
        final JScrollPane sp = new JScrollPane(list);
        listPanel.add(sp, BorderLayout.CENTER);
        // Must run after the list exists, because it reads the list's current selection.
        setupToolbar();
    }

    private void setupToolbar() {
        // The cast holds because initComponents creates the toolbar as a UIToolBar.
        final UIToolBar tb = (UIToolBar) toolBar;
        final Action saveAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/floppy_disk.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Prompts for a name, then stores, sorts and selects the new entry; a null current
                // color adds nothing.
                list.addColor(getColorSelectionModel().getSelectedColor());
            }
        };
        tb.addTop(saveAction);

        removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The confirmation dialog is parented to the window that holds this panel.
                final Window w = SwingUtilities.getWindowAncestor(PredefinedColorChooserPanel.this);
                String title;
                String message;
                // Several selected entries get the plural text without names; otherwise the
                // message ends with the single name quoted, as in ... "Red"?.
                if (list.getSelectedValuesList().size() > 1) {
                    title = UIBabel.getInstance().getString("PredefinedColorChooserPanel.removeMultipleTitle");
                    message = UIBabel.getInstance().getString("PredefinedColorChooserPanel.removeMultipleMessage");
                } else {
                    title = UIBabel.getInstance().getString("PredefinedColorChooserPanel.removeSingleTitle");
                    message = UIBabel.getInstance().getString("PredefinedColorChooserPanel.removeSingleMessage") + " \"" + list.getSelectedColorName() + "\"?";
                }
                final int result = RemoveDialog.showDialog(w, title, message, false);
                // Any answer other than remove leaves the list and the settings file untouched.
                if (result == RemoveDialog.OPTION_REMOVE) {
                    list.removeSelectedColors();
                }
            }
        };
        tb.addTop(removeAction);
        // Sets the starting enabled state, since the listener only reacts to later selection
        // changes.
        removeAction.setEnabled(list.getSelectedIndices().length > 0);
    }

    /**
     * Creates the list panel and the vertical toolbar and lays them out.
     */
    private void initComponents() {

        // Horizontally the list panel starts at 350 pixels and takes any extra width while the
        // toolbar stays fixed at its 36-pixel preferred width; vertically both stretch.
        listPanel = new javax.swing.JPanel();
        toolBar = new se.pelrabex.mt.ui.UIToolBar(JToolBar.VERTICAL);

        listPanel.setLayout(new java.awt.BorderLayout());

        toolBar.setFloatable(false);
        toolBar.setOrientation(javax.swing.SwingConstants.VERTICAL);
        toolBar.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(listPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(listPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE))
                        .addContainerGap())
        );
    }

    /**
     * Both are created in initComponents; setupToolbar relies on toolBar being a UIToolBar.
     */
    private javax.swing.JPanel listPanel;
    private javax.swing.JToolBar toolBar;
}
