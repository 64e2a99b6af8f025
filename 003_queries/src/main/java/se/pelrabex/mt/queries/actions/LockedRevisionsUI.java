/*
 * Collects models and symbols whose save hit a revision conflict and shows them in a popup list.
 * As the RevisionHandler, it receives values one at a time through addLockedRevision, which keeps
 * each at most once, and showLockedRevisions opens the popup through the support object only when
 * something was collected. The show-as-list button opens a query over the collected IDs in the
 * shell's editor and closes the window holding the panel. Cell rendering maps each stored entity
 * to its title and a type-specific icon.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class LockedRevisionsUI extends JPanel
        implements MTQueryActionProvider.RevisionHandler {

    /**
     * Shared by the JList and the ID helpers; addLockedRevision lets in only MTModel and MTSymbol
     * objects.
     */
    final private DefaultListModel model = new DefaultListModel();
    final private MTQueryActionProvider.Support support;
    final private MTStore store;
    final private Shell shell;
    /**
     * invoker and p are kept only to anchor the popup in showLockedRevisions.
     */
    final private Component invoker;
    final private Point p;

    public LockedRevisionsUI(MTQueryActionProvider.Support support, MTStore store, Shell shell,
            Component invoker, Point p) {
        this.support = support;
        this.store = store;
        this.shell = shell;
        this.invoker = invoker;
        this.p = p;
        // initComponents installs a placeholder model, so the real model has to be set after it,
        // not before.
        initComponents();
        list.setModel(model);
        // The list holds entities rather than strings, so the renderer derives the text and icon
        // from each stored object.
        list.setCellRenderer(new UIListCellRenderer() {

            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(LockedRevisionsUI.this.getTitle(value));
                label.setIcon(LockedRevisionsUI.this.getIcon(value));
            }

        });
    }

    @Override
    public void addLockedRevision(Object value) {
        // Other types, including documents, are ignored; contains compares with equals, so adding
        // the same entity again changes nothing.
        if ((value instanceof MTModel || value instanceof MTSymbol)
                && !model.contains(value)) {
            model.addElement(value);
        }
    }

    @Override
    public void showLockedRevisions() {
        if (!model.isEmpty()) {
            // Nothing is shown for an empty model, so callers can invoke this after every update.
            support.showPopup(this, Optional.of(getDescription()), () -> {
            }, () -> {
            }, () -> true, invoker, p, true);
        }
    }

    private String getDescription() {
        return Babel.getInstance().getString("LockedRevisionsUI.description");
    }

    private String getTitle(Object value) {
        if (value instanceof MTModel) {
            return ((MTModel) value).getTitle();
        } else if (value instanceof MTSymbol) {
            return ((MTSymbol) value).getTitle();
        } else {
            return "";
        }
    }

    private Icon getIcon(Object value) {
        if (value instanceof MTModel) {
            // The icon path ends with the model's type ID and uses the 16-pixel set; symbols use
            // their variant ID the same way.
            return new HiDpiIcon(URLS.createURL("icon:model/16/" + ((MTModel) value).getTypeID()));
        } else if (value instanceof MTSymbol) {
            return new HiDpiIcon(URLS.createURL("icon:symbol/16/" + ((MTSymbol) value).getVariant().getID()));
        } else {
            return null;
        }
    }

    private void showAsList() {
        if (!model.isEmpty()) {
            // The query kind is chosen from the first element only, and the ID helpers keep just
            // that kind, so in a mixed list the other kind is left out of the query.
            if (model.get(0) instanceof MTModel) {
                shell.edit(store.getCurrentWorkspace().createQuery().models()
                        .select(modelIds()), "EDIT");
            } else if (model.get(0) instanceof MTSymbol) {
                shell.edit(store.getCurrentWorkspace().createQuery().symbols()
                        .select(symbolIds()), "EDIT");
            }
        }
        // Closes the enclosing window even when the list was empty; it relies on the panel being
        // shown in a window at this point.
        SwingUtilities.getWindowAncestor(this).dispose();
    }

    /**
     * Walks the whole model and skips entries that are not models.
     */
    private List<Long> modelIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i) instanceof MTModel) {
                ids.add(((MTModel) model.get(i)).getID());
            }
        }
        return ids;
    }

    private List<Long> symbolIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i) instanceof MTSymbol) {
                ids.add(((MTSymbol) model.get(i)).getID());
            }
        }
        return ids;
    }
    private JButton btnShowList;
    private JScrollPane jScrollPane1;
    private JList<String> list;

    /**
     * Builds the scroll pane, list and button and lays them out with GroupLayout: the list fills
     * the width and grows vertically, and the button sits right-aligned underneath.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        list = new JList<>();
        btnShowList = new JButton();

        list.setModel(new AbstractListModel<String>() {
            // Placeholder items; the constructor replaces this model as soon as this method
            // returns.
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public String getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(list);

        btnShowList.setText(Babel.getInstance().getString("LockedRevisionsUI.showAsList"));
        btnShowList.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowListActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(btnShowList)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnShowList)
                                .addContainerGap())
        );
    }

    private void btnShowListActionPerformed(ActionEvent evt) {
        showAsList();
    }

}
