/*
 * Opens a demo window holding a chip list of ten random records, where clicking a chip removes
 * that record from the model.
 */
package se.pelrabex.mt.ui.chips.example;

import java.awt.BorderLayout;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.chips.UIChiplist;

public class ExampleChiplist {

    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        // Swing components are created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setSize(430, 600);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // A null reference component centres the frame on the screen.
            frame.setLocationRelativeTo(null);
            frame.setLayout(new BorderLayout());

            DefaultListModel<DAOImpl> model = new DefaultListModel<>();
            Stream.generate(DAOImpl::new).limit(10).forEach(model::addElement);
            UIChiplist<DAOImpl> chiplist = new UIChiplist<>(model, new ItemViewerImpl());
            // Removing the element fires the model's removal event, which makes the chip list
            // rebuild every chip, so the chips after it get their new, shifted indices.
            chiplist.addChipTouchedListener(idx -> model.removeElementAt(idx));
            frame.add(chiplist, BorderLayout.CENTER);
            frame.setVisible(true);
        });
    }
}
