/*
 * Swing formatter that restricts a field to at most limit characters drawn from the allowed set. A
 * document filter beeps and rejects an edit that is too long or contains a disallowed character.
 * Both conversions keep only the allowed runs and join them.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Toolkit;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class PrefixFormatter extends JFormattedTextField.AbstractFormatter {

  /**
   * Maximum document length in characters, checked before each insert or replace.
   */
  private final int limit;

  /**
   * Allowed prefix characters: word characters, hyphen, dot, the letters ÅÄÖåäö, colon, slash,
   * section sign, hash, parentheses and angle brackets.
   */
  private final Pattern PREFIX_PATTERN = Pattern.compile("[\\w-\\.ÅÄÖåäö:/§#\\(\\)<>]+");

  public PrefixFormatter(int lengthLimit) {
    this.limit = lengthLimit;
  }

  private final DocumentFilter idFilter =
      new DocumentFilter() {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
            throws BadLocationException {

          // Length is checked first. For example, with limit 20 and 18 characters present,
          // inserting "abc" gives 21, so the edit is refused.
          if (string != null && fb.getDocument().getLength() + string.length() > limit) {
            Toolkit.getDefaultToolkit().beep();
          } else if (string != null && !PREFIX_PATTERN.matcher(string).matches()) {
            // rejects the whole insertion if any character is not allowed
            Toolkit.getDefaultToolkit().beep();
          } else {
            super.insertString(fb, offset, string, attr);
          }
        }

        @Override
        public void replace(
            FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
          // The replaced span is subtracted. For example, with 18 characters, replacing 2 with
          // "abcd" gives 18 - 2 + 4 = 20, which is allowed.
          if (text != null && fb.getDocument().getLength() - length + text.length() > limit) {
            Toolkit.getDefaultToolkit().beep();
          } else if (text != null && !PREFIX_PATTERN.matcher(text).matches() && !text.isEmpty()) {
            Toolkit.getDefaultToolkit().beep();
          } else {
            super.replace(fb, offset, length, text, attrs);
          }
        }
      };

  @Override
  public Object stringToValue(String text) throws ParseException {
    StringBuilder result = new StringBuilder();

    // Concatenates every matching run and drops everything else; for example "ab c!d" becomes
    // "abcd".
    Matcher matcher = PREFIX_PATTERN.matcher(text);
    while (matcher.find()) {
      result.append(text, matcher.start(), matcher.end());
    }

    return result.toString();
  }

  @Override
  protected DocumentFilter getDocumentFilter() {
    return idFilter;
  }

  @Override
  public String valueToString(Object value) throws ParseException {
    // Null becomes an empty string; other values are filtered the same way as stringToValue.
    String stringVal = value == null ? "" : value.toString();
    StringBuilder result = new StringBuilder();

    Matcher matcher = PREFIX_PATTERN.matcher(stringVal);
    while (matcher.find()) {
      String toAdd = stringVal.substring(matcher.start(), matcher.end());
      result.append(toAdd);
    }

    return result.toString();
  }
}
