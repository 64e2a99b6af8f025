/*
 * Runnable demo that opens a window holding a checklist over 5000 generated records, loaded
 * through the slow example data source. A basic editor renames an item's first name or creates a
 * new record, and removal asks the user to confirm.
 */
package se.pelrabex.mt.ui.checklist.example.async;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistBasicEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;

public class ExampleChecklistAsync extends JPanel {

    public static void main(String[] args) {
        // The look and feel is set before any component exists so the frame picks it up.
        UISwingUtils.initLAF(false);

        // Components are built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setSize(430, 600);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLocationRelativeTo(null);
            frame.setLayout(new BorderLayout());
            frame.add(new ExampleChecklistAsync(), BorderLayout.CENTER);
            frame.setVisible(true);
        });
    }

    private final UIChecklist<Long, DAOImpl> checklist;

    public ExampleChecklistAsync() {
        setLayout(new BorderLayout());

        checklist = new UIChecklist<>(new AsyncDataSourceImpl(5000),
                new ItemViewerImpl(), createEditor(), this::clickedOnRemove);
        checklist.setShowSelected(true);
        checklist.setSelectedFilterVisible(true);
        checklist.setSelectedTitle("Test");
        checklist.setChecklistTitle("Lägg till prenumeranter för modellen");
        checklist.setNoSelectionText("Inga prenumeranter valda");
        // Logs each selection change to standard output with the item and its state-change code.
        checklist.addItemListener(evt -> System.out.println("selected " + evt.getItem() + ", " + evt.getStateChange()));
        add(checklist, BorderLayout.CENTER);
    }

    /**
     * Starts above the IDs 0–4999 given to the 5000 generated records, so created items don't
     * share an ID with them.
     */
    private int nextId = 5001;

    private UIChecklistEditor<DAOImpl> createEditor() {
        return new UIChecklistBasicEditor<>() {
            @Override
            public List<Field<DAOImpl>> getFields(Optional<DAOImpl> value) {
                // A single field for the first name, prefilled with the current name or "New
                // subscriber" when creating; any text is accepted.
                return Arrays.asList(
                        new Field<>("first-name", "First name", value.map(DAOImpl::getFirstName).orElse("New subscriber"), (entity, name) -> entity.setFirstName(name), name -> true)
                );
            }

            @Override
            public Optional<Future<DAOImpl>> onOk() {
                var item = getEntity().orElse(new DAOImpl(nextId++));
                // When editing, an unchanged name updates nothing and empty is returned; when
                // creating, every field is applied.
                if(updateValues(item)) {
                    // The work is synchronous, so the future is completed before it is handed
                    // back.
                    var result = new CompletableFuture<DAOImpl>();
                    result.complete(item);
                    return Optional.of(result);
                } else {
                    return Optional.empty();
                }
            }

            @Override
            public boolean isCreatable() {
                return true;
            }

            @Override
            public String getCreateText() {
                return "Create new subscriber";
            }
        };
    }

    private boolean clickedOnRemove(DAOImpl item) {
        // The dialog offers Yes, No and Cancel; Yes returns 0, equal to OK_OPTION, so only Yes
        // confirms removal.
        return JOptionPane.showConfirmDialog(this, "Remove item?") == JOptionPane.OK_OPTION;
    }

}
