/*
 * Builds a scrollable panel of tri-state check boxes, one per value, showing how each value is
 * assigned across a list of targets and letting the user set or clear it for all of them at once.
 * The constructor reads the starting state through MultiUpdateModel.isSet. A select-all box at the
 * top is kept in step with the value boxes, and an optional create row lets the user name a new
 * value. save() writes back through the model: SELECTED values are set on every target, UNSELECTED
 * ones are unset, INDEFINITE ones are left alone, and persist receives the targets the model
 * reported as changed.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MultiUpdateUI<T, V> extends JPanel {

    /**
     * Targets every change is applied to in save(); the list is held as given, not copied.
     */
    private final List<T> targets;
    private final MultiUpdateModel<T, V> model;
    /**
     * When present, a create row is added and save() may build a new value from the typed name.
     */
    private final Optional<Function<String, V>> creator;
    /**
     * Maps each value to its check box; persistChanges reads the final state of each box from
     * here.
     */
    private final Map<V, UIMultiValueCheckBox> controls;
    private JCheckBox cbCreate;
    private JTextField tfCreate;
    private UIMultiValueCheckBox cbSelectAll = new UIMultiValueCheckBox(Babel.getInstance().getString("MultiUpdateUI.selectAll"));
    /**
     * Net count of checks minus unchecks for each value box, starting at 0; hasDeselected looks
     * for a negative entry.
     */
    private Map<JCheckBox, Integer> selectionMap = new HashMap<>();

    public MultiUpdateUI(List<T> targets, List<V> values, MultiUpdateModel<T, V> model, Optional<Function<String, V>> creator) {
        this.targets = targets;
        this.model = model;
        this.creator = creator;
        controls = new HashMap<>();

        // Must run first: it creates scrollPane, which the next lines configure.
        initComponents();

        JPanel content = new JPanel(new VerticalLayout());
        scrollPane.setViewportView(content);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);

        content.add(cbSelectAll);
        values.forEach(value -> {
            // selected stays true only if every target has the value, and notSelected only if none
            // has it. With targets A and B and the value set on A only, both become false and the
            // box starts INDEFINITE. With no targets both stay true and the box starts SELECTED.
            boolean selected = true;
            boolean notSelected = true;
            for (T target : targets) {
                if (model.isSet(target, value)) {
                    notSelected = false;
                } else {
                    selected = false;
                }
            }
            JPanel row = new JPanel(new HorizontalLayout());
            JLabel iconLabel = new JLabel(model.getValueIcon(value));
            iconLabel.setBorder(BorderFactory.createEmptyBorder());
            row.add(iconLabel);
            UIMultiValueCheckBox cb = new UIMultiValueCheckBox(model.getValueTitle(value));
            cb.setFont(QueryBuilderImpl.CONTROL_FONT);
            if (selected) {
                cb.setState(UIMultiValueCheckBox.State.SELECTED);
            } else if (notSelected) {
                cb.setState(UIMultiValueCheckBox.State.UNSELECTED);
            } else {
                cb.setState(UIMultiValueCheckBox.State.INDEFINITE);
            }
            if (cb.getState() == UIMultiValueCheckBox.State.INDEFINITE) {
                cb.setToolTipText(Babel.getInstance().getString("MultiUpdateUI.differentValues"));
                // The tooltip explaining the mixed state is dropped at the first state change of
                // the box.
                cb.addItemListener(evt -> cb.setToolTipText(null));
            }
            controls.put(value, cb);
            row.add(cb);
            content.add(row);

            selectionMap.put(cb, 0);
            // A SELECTED event adds 1 and any other state change subtracts 1, so unchecking a box
            // that started checked gives -1 and checking it again brings it back to 0.
            cb.addItemListener(e -> selectionMap.computeIfPresent(cb,
                    (key, val) -> e.getStateChange() == ItemEvent.SELECTED ? val + 1 : val - 1
            ));
        });

        // Copied into a list so the select-all logic works on the value boxes only; the create
        // check box is never part of controls.
        addSelectAllListener(new ArrayList<>(controls.values()));

        creator.ifPresent(c -> {
            JLabel iconLabel = new JLabel(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
            iconLabel.setBorder(BorderFactory.createEmptyBorder());
            cbCreate = new JCheckBox(Babel.getInstance().getString("MultiUpdateUI.createNew"), false);
            cbCreate.setFont(QueryBuilderImpl.CONTROL_FONT);
            tfCreate = new JTextField(20);
            tfCreate.setFont(QueryBuilderImpl.CONTROL_FONT);
            // The text field follows the create box, enabled while it is checked and disabled when
            // unchecked.
            cbCreate.addItemListener(evt -> tfCreate.setEnabled(evt.getStateChange() == ItemEvent.SELECTED));
            JPanel container = new JPanel(new HorizontalLayout());
            container.add(iconLabel);
            container.add(cbCreate);
            container.add(tfCreate);
            content.add(container);
        });
    }

    /**
     * True once any value box has had more unchecks than checks, whatever state it started in.
     */
    public boolean hasDeselected() {
        return selectionMap.values().stream().anyMatch(val -> val < 0);
    }

    private void addSelectAllListener(List<JCheckBox> others) {
        cbSelectAll.setBorder(new EmptyBorder(0, 28, 4, 0));
        cbSelectAll.setFont(QueryBuilderImpl.CONTROL_FONT);

        // A one-element array so the lambdas below can flip it. While it is true, select-all
        // ignores its own state changes, so syncing it from the value boxes cannot cascade into
        // selectAll or selectNone.
        boolean[] ignore = new boolean[]{false};

        ItemListener listener = event -> {
            if (ignore[0]) {
                return;
            }
            // INDEFINITE matches neither branch, so only a full on or full off state changes the
            // value boxes.
            if (cbSelectAll.getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                selectNone();
            } else if (cbSelectAll.getState() == UIMultiValueCheckBox.State.SELECTED) {
                selectAll();
            }
        };

        // The initial state is set before the listener is attached, so this first setState cannot
        // select or clear every value box.
        cbSelectAll.setState(getDesiredState(others));
        cbSelectAll.addItemListener(listener);

        // Recomputes the select-all state after any value box changes and writes it only when it
        // differs.
        ItemListener othersChanged = e -> {
            UIMultiValueCheckBox.State desiredState = getDesiredState(others);
            if (desiredState != cbSelectAll.getState()) {
                ignore[0] = true;
                cbSelectAll.setState(desiredState);
                ignore[0] = false;
            }
        };

        others.forEach(cb -> cb.addItemListener(othersChanged));
    }

    /**
     * With 3 value boxes, 3 checked gives SELECTED, 1 or 2 give INDEFINITE and 0 gives UNSELECTED.
     * With no boxes at all, the count > 0 test yields UNSELECTED rather than SELECTED.
     */
    private UIMultiValueCheckBox.State getDesiredState(List<JCheckBox> others) {
        int selectedCount = (int) others.stream().filter(AbstractButton::isSelected).count();
        int count = others.size();
        if (selectedCount == count && count > 0) {
            return UIMultiValueCheckBox.State.SELECTED;
        }
        if (selectedCount > 0) {
            return UIMultiValueCheckBox.State.INDEFINITE;
        }
        return UIMultiValueCheckBox.State.UNSELECTED;
    }

    public void save() {
        persistChanges();
    }

    public boolean isInputValid() {
        // Fails only when the create row exists, is checked, and its text is blank after trimming;
        // without a creator cbCreate is null and input is always valid.
        return cbCreate == null || !cbCreate.isSelected() || !tfCreate.getText().trim().isEmpty();
    }

    private void selectAll() {
        controls.values().forEach(cb -> cb.setState(UIMultiValueCheckBox.State.SELECTED));
        repaint();
    }

    private void selectNone() {
        controls.values().forEach(cb -> cb.setState(UIMultiValueCheckBox.State.UNSELECTED));
        repaint();
    }

    private void persistChanges() {
        // A set, so a target changed by several values is persisted once; only targets for which
        // the model's set or unset returned true are collected.
        Set<T> updatedTargets = new HashSet<>();
        for (Map.Entry<V, UIMultiValueCheckBox> entry : controls.entrySet()) {
            V value = entry.getKey();
            // INDEFINITE entries match neither branch and leave every target as it was.
            if (entry.getValue().getState() == UIMultiValueCheckBox.State.SELECTED) {
                for (T target : targets) {
                    if (model.set(target, value)) {
                        updatedTargets.add(target);
                    }
                }
            } else if (entry.getValue().getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                for (T target : targets) {
                    if (model.unset(target, value)) {
                        updatedTargets.add(target);
                    }
                }
            }
        }

        // creator being present guarantees that cbCreate and tfCreate exist. The creator runs off
        // the event dispatch thread. done() then applies the new value and calls persist once for
        // all updated targets. If creation fails, get() throws and persist is still called for the
        // changes already applied above.
        if (creator.isPresent() && cbCreate.isSelected() && !tfCreate.getText().trim().isEmpty()) {
            String name = tfCreate.getText().trim();
            new SwingWorker<V, Void>() {
                @Override
                protected V doInBackground() throws Exception {
                    // Uses the name read from the field before the worker started, so later edits
                    // to the field do not affect it.
                    return creator.get().apply(name);
                }

                @Override
                protected void done() {
                    try {
                        V value = get();
                        for (T target : targets) {
                            if (model.set(target, value)) {
                                updatedTargets.add(target);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        model.persist(updatedTargets);
                    }
                }
            }.execute();
        } else {
            model.persist(updatedTargets);
        }
    }

    /**
     * Adapter between the panel and the data. set and unset report whether the target actually
     * changed, and only those targets reach persist.
     */
    public interface MultiUpdateModel<T, V> {

        Icon getValueIcon(V value);

        String getValueTitle(V value);

        boolean isSet(T target, V value);

        boolean set(T target, V value);

        boolean unset(T target, V value);

        void persist(Collection<T> targets);
    }

    /**
     * Gives the panel a GroupLayout holding only the scroll pane, which fills the panel at a
     * preferred 450 by 350 and may grow in both directions.
     */
    private void initComponents() {
        scrollPane = new JScrollPane();

        //======== this ========
        setBackground(new Color(255, 255, 255));
        setInheritsPopupMenu(true);
        setMaximumSize(new Dimension(380, 280));

        //======== scrollPane ========
        {
            scrollPane.setBackground(new Color(255, 255, 255));
            scrollPane.setMaximumSize(new Dimension(32767, 350));
        }

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
        );
    }

    /**
     * Created in initComponents; the constructor fills its viewport with the value rows.
     */
    private JScrollPane scrollPane;
}
