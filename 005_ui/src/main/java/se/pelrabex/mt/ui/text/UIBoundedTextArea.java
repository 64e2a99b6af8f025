/*
 * A text area whose document is a UIBoundedPlainDocument, so input past the character limit is cut
 * to fit with a beep; setMaxLength passes a new limit to that same document.
 */
package se.pelrabex.mt.ui.text;

import javax.swing.JTextArea;

public class UIBoundedTextArea extends JTextArea {
  
  public static final int NO_MAX_LENGTH = -1;
  
  public UIBoundedTextArea(int maxLength) {
    this(null, maxLength);
  }

  public UIBoundedTextArea(String text, int maxLength) {
    this(text, 0, 0, maxLength);
  }

  public UIBoundedTextArea(int rows, int columns, int maxLength) {
    this(null, rows, columns, maxLength);
  }

  public UIBoundedTextArea(String text, int rows, int columns, int maxLength) {
    super(new UIBoundedPlainDocument(maxLength), text, rows, columns);
    
  }
  
  /**
   * The cast assumes the document is still the one made in the constructor; after setDocument with
   * another type it throws ClassCastException.
   */
  public void setMaxLength(int maxLength) {
    ((UIBoundedPlainDocument)getDocument()).setMaxLength(maxLength);
  }

}
