package se.pelrabex.mt.ui.checklist.example.sync;

import java.awt.BorderLayout;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistBasicDataSource;

/**
 * This class is using the synchronous version of the checklist
 */
public class ExampleChecklistSync {
  /**
   * The look and feel is set before any component exists, so the frame and checklist pick it up.
   * The components are then built on the event dispatch thread.
   */
  public static void main(String[] args) {
    UISwingUtils.initLAF(false);
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame();
      frame.setSize(430, 600);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setLocationRelativeTo(null);
      frame.setLayout(new BorderLayout());

      // Create the data source
      UIChecklistBasicDataSource<DAOImpl> datasource = new UIChecklistBasicDataSource<>(createData());
      // Create the synchronous checklist with no editor
      UIChecklist checklist = new UIChecklist<>(datasource, new ItemViewerImpl(), null, null);
      // Hide the "Selected" panel until something has been selected
      checklist.setShowSelected(false);
      checklist.setChecklistTitle("Lägg till prenumeranter för modellen");

      frame.add(checklist, BorderLayout.CENTER);
      frame.setVisible(true);
    });
  }

  // This example loads 100 instances of our DAO
  private static List<DAOImpl> createData() {
    // Stream.generate is infinite, and limit(100) is what ends it. Each DAOImpl draws random
    // values, so the list differs on every run.
    return Stream.generate(DAOImpl::new).
        limit(100).
        collect(Collectors.toList());
  }
}
