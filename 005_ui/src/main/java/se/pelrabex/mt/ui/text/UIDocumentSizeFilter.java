/*
 * A DocumentFilter that lets an insert or replace through only if the resulting length stays
 * within maxCharacters; an edit that would exceed it is dropped whole and silently, not shortened.
 * It has effect only once set as a document's filter.
 */
package se.pelrabex.mt.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class UIDocumentSizeFilter extends DocumentFilter {
  
  int maxCharacters;

  public UIDocumentSizeFilter(int maxChars) {
      maxCharacters = maxChars;
  }

  @Override
  public void insertString(FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException {

      int newLength = fb.getDocument().getLength() + str.length();
      if (newLength <= maxCharacters)
          super.insertString(fb, offs, str, a);
  }

  @Override
  public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {

      // Example: a 10-character document with limit 10, replacing 3 selected characters by 3 new
      // ones gives 10 + 3 - 3 = 10 and passes; a null str counts as a pure removal.
      int newLength = fb.getDocument().getLength() + (str == null ? 0 : str.length()) - length;
      if (newLength <= maxCharacters)
          super.replace(fb, offs, length, str, a);
  }

}
