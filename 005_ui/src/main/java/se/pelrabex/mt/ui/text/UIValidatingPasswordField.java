package se.pelrabex.mt.ui.text;

import java.awt.Color;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The background turns reddish when validateInput() fails, and a "valid" property event fires each
 * time isValid() changes.
 */
public abstract class UIValidatingPasswordField extends JPasswordField {

  private boolean validateOnDisabled = false;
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
    
    // Runs during construction, before subclass field initializers, so validateInput() must not
    // depend on them.
    valid = validateInput();
    updateBackground();
  }
  
  private void updateBackground() {
    setBackground(isValid() ? Color.WHITE : new Color(255, 210, 210));
  }
  
  @Override
  public boolean isValid() {
    // While the field is disabled and validateOnDisabled is false, it always reports valid.
    return (validateOnDisabled || isEnabled())  == false ? true : valid;
            
  }
  
  public void setValidateOnDisabled(boolean validateOnDisabled) {
    boolean oldValid = isValid();
    this.validateOnDisabled = validateOnDisabled;
    
    if (isValid() != oldValid) {
      updateBackground();
      firePropertyChange("valid", oldValid, isValid());
    }
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    boolean oldValid = isValid();
    super.setEnabled(enabled);
    if (enabled || validateOnDisabled) {
      valid = validateInput();
    }
    
    if (isValid() != oldValid) {
      updateBackground();
      firePropertyChange("valid", oldValid, isValid());
    }
  }
  
  private void _validate() {

    // When this is skipped, valid keeps its old value until the next document change or enabling.
    if (isEnabled() || validateOnDisabled) {
      boolean oldValid = isValid();
      valid = validateInput();
      repaint();
      
      if (isValid() != oldValid) {
        updateBackground();
        firePropertyChange("valid", oldValid, isValid());
      }
    }
  }
  
  protected abstract boolean validateInput();  
  
}
