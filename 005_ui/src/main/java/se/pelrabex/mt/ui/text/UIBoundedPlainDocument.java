package se.pelrabex.mt.ui.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that caps its length at maxLength characters and beeps when input would exceed it.
 */
public class UIBoundedPlainDocument extends PlainDocument {
  public static final int NO_MAX_LENGTH = -1;

  private int maxLength;

  /**
   * Create a new bounded document. 
   * 
   * @param maxLength max number of characters, -1 for no limit.
   */
  public UIBoundedPlainDocument(int maxLength) {
    super();
    this.maxLength = maxLength;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void insertString(int offs, String string, AttributeSet a) throws BadLocationException {
    // Text over the limit is cut to fit rather than rejected, and NO_MAX_LENGTH skips the check.
    // For example, with maxLength 10 and length 8, inserting "abcd" inserts "ab".
    if (maxLength != NO_MAX_LENGTH && 
            super.getLength() + string.length() > maxLength) {
      Toolkit.getDefaultToolkit().beep();
      
      // Insert only as much as still fits
      int left = maxLength  - super.getLength();
      // left is zero or negative once setMaxLength has lowered the limit below the current length,
      // and then nothing is inserted.
      if (left > 0) {
        string = string.substring(0, left);
        super.insertString(offs, string, a);
      }
    } else {
      super.insertString(offs, string, a);
    }
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }
}
