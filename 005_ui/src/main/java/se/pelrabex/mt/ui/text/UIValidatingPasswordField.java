/*
 * A password field that runs the subclass's validateInput on each document change and when
 * enabled, stores the result in valid and reports it through isInputValid. isInputValid counts a
 * disabled field as valid unless validateOnDisabled is set. Every path that can change that answer
 * compares it before and after, and only on a flip updates the background and fires the "valid"
 * event.
 */
package se.pelrabex.mt.ui.text;

import java.awt.Color;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The background turns reddish when validateInput() fails, and a "valid" property event fires each
 * time isInputValid() changes.
 */
public abstract class UIValidatingPasswordField extends JPasswordField {

  private boolean validateOnDisabled = false;
  /**
   * Last validateInput result; it goes stale while the field is disabled and validateOnDisabled is
   * false.
   */
  private boolean valid;
  
  public UIValidatingPasswordField() {
    getDocument().addDocumentListener(new DocumentListener() {
    
      @Override
      public void insertUpdate(DocumentEvent e) {
        changed();
        
      }
    
      @Override
      public void removeUpdate(DocumentEvent e) {
        changed();
        
      }
    
      @Override
      public void changedUpdate(DocumentEvent e) {
        changed();
        
      }
      
      private void changed() {
        _validate();
      }
      
    });
    
    // Runs during construction, before any subclass field initializers, so validateInput here sees
    // subclass fields at their default values.
    valid = validateInput();
    updateBackground();
  }
  
  private void updateBackground() {
    setBackground(isInputValid() ? Color.WHITE : new Color(255, 210, 210));
  }
  
  public boolean isInputValid() {
    // Example: disabled with validateOnDisabled false gives true whatever valid holds; enabled, or
    // with the flag set, gives valid.
    return (validateOnDisabled || isEnabled())  == false ? true : valid;
            
  }
  
  public void setValidateOnDisabled(boolean validateOnDisabled) {
    boolean oldValid = isInputValid();
    this.validateOnDisabled = validateOnDisabled;
    
    if (isInputValid() != oldValid) {
      updateBackground();
      firePropertyChange("valid", oldValid, isInputValid());
    }
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    boolean oldValid = isInputValid();
    // The superclass call comes first so the isInputValid check below sees the new enabled state.
    super.setEnabled(enabled);
    if (enabled || validateOnDisabled) {
      // Revalidates because document changes made while disabled may have been skipped.
      valid = validateInput();
    }
    
    if (isInputValid() != oldValid) {
      updateBackground();
      firePropertyChange("valid", oldValid, isInputValid());
    }
  }
  
  /**
   * Called by the document listener for inserts, removals and attribute changes alike.
   */
  private void _validate() {

    // When this is skipped, valid keeps its old value until the next document change or enabling.
    if (isEnabled() || validateOnDisabled) {
      boolean oldValid = isInputValid();
      valid = validateInput();
      repaint();
      
      // Background and event follow only a change in the reported value, so repeated edits that
      // stay invalid fire nothing.
      if (isInputValid() != oldValid) {
        updateBackground();
        firePropertyChange("valid", oldValid, isInputValid());
      }
    }
  }
  
  protected abstract boolean validateInput();  
  
}
