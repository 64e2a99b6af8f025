/*
 * A text field with the same character limit as the bounded text area, plus a right-click menu of
 * copy, cut and paste. The constructor creates the three standard editor-kit actions, gives them
 * names from UIBabel and icons, and adds them to one popup menu that every mouse event of this
 * field shares. The menu opens at the mouse position whenever a press or release is the platform's
 * popup trigger. setMaxLength later changes the limit on the document built here.
 */
package se.pelrabex.mt.ui.text;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UIBoundedTextField extends JTextField {
  
  public static final int NO_MAX_LENGTH = -1;

  public UIBoundedTextField(int maxLength) {
    this(null, maxLength);
  }

  public UIBoundedTextField(String text, int maxLength) {
    this(text, 0, maxLength);
  }

  public UIBoundedTextField(int columns, int maxLength) {
    this(null, columns, maxLength);
  }

  public UIBoundedTextField(String text, int columns, int maxLength) {
    super(new UIBoundedPlainDocument(maxLength), text, columns);

    // Editor-kit actions find their target text component when they run rather than holding this
    // field, so only the name and icon are set here.
    Action copy = new DefaultEditorKit.CopyAction();
    copy.putValue(Action.NAME, UIBabel.getInstance().getString("UIBoundedTextField.copy"));
    copy.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/copy.png")));

    Action cut = new DefaultEditorKit.CutAction();
    cut.putValue(Action.NAME,UIBabel.getInstance().getString("UIBoundedTextField.cut"));
    cut.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/cut.png")));

    Action paste = new DefaultEditorKit.PasteAction();
    paste.putValue(Action.NAME,UIBabel.getInstance().getString("UIBoundedTextField.paste"));
    paste.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/clipboard_paste.png")));
    
    final JPopupMenu menu = new JPopupMenu();
    menu.add(copy);
    menu.add(cut);
    menu.add(paste);
    
    // Both press and release are checked because platforms differ in which of the two is the popup
    // trigger; checking one alone would leave the menu dead on some systems.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      private void showPopup(MouseEvent e) {
        // The event coordinates are relative to this field, so passing the field as invoker opens
        // the menu right at the click point.
        menu.show(UIBoundedTextField.this, e.getX(), e.getY());
      }
    });
  }
  
  /**
   * Works only while the document is the UIBoundedPlainDocument from the constructor; the cast
   * fails for any other document.
   */
  public void setMaxLength(int maxLength) {
    ((UIBoundedPlainDocument)getDocument()).setMaxLength(maxLength);
  }

}
