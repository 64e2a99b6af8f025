/*
 * Builds a header strip with a toolbar of refresh, save and cancel buttons followed by a large
 * title field, laid out in a wrapping row above a bottom border line. The save and cancel buttons
 * get equal sizes, callers reach the title through the field itself, and the cancel button can be
 * hidden.
 */
package se.pelrabex.mt.queries.ui;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

public class SaveListPanel extends JPanel {

  private final JTextField title;
  private final JButton cancelButton;
  private final JButton saveButton;

  public SaveListPanel(Action refreshAction, Action saveAction, Action cancelAction) {
    setLayout(new UIWrappedLayout(UIWrappedLayout.LEADING));
    UIToolBar tb = new UIToolBar(SwingConstants.HORIZONTAL);
    tb.addLeft(refreshAction);
    saveButton = tb.addLeft(saveAction);
    tb.addSpaceLeft();
    cancelButton = tb.addLeft(cancelAction);
    tb.addSpaceLeft();
    // adjust width
    if (saveButton.getPreferredSize().width >= cancelButton.getPreferredSize().width) {
      cancelButton.setPreferredSize(saveButton.getPreferredSize());
    } else {
      saveButton.setPreferredSize(cancelButton.getPreferredSize());
    }
    // layout
    add(tb);
    // Thirty columns set the field's preferred width, and the font is then enlarged to 16 points.
    add(title = new JTextField(30));
    title.setFont(title.getFont().deriveFont(16.0f));
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
  }

  public JTextField getTitle() {
    return title;
  }

  /**
   * Hides the button instead of disabling it, so when false it also drops out of the layout.
   */
  public void setCancelEnabled(boolean enabled) {
    cancelButton.setVisible(enabled);
  }
}
