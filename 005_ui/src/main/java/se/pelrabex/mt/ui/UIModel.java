/*
 * Base for models that bind Swing checkboxes and combo boxes to their own JavaBeans properties, in
 * both directions. Each bind method reads the current value through the reflected getter and
 * subscribes to that property's change events to update the widget. It also writes widget changes
 * back through the reflected setter. Subclass setters have to call firePropertyChange for model
 * changes to reach the widgets, and it fires only when the old and new values differ.
 */
package se.pelrabex.mt.ui;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public abstract class UIModel
{
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  public void bindCheckBox(JCheckBox checkBox, String property)
  {
    // The getter must return a non-null Boolean, since unboxing null fails.
    checkBox.setSelected((Boolean) getPropertyValue(property));
    addPropertyChangeListener(property, evt -> checkBox.setSelected((Boolean) evt.getNewValue()));
    // Runs on every check-state change, including those made by the listener above. A setter that
    // reports equal old and new values fires nothing, which ends the round trip.
    checkBox.addItemListener(evt -> setPropertyValue(property, evt.getStateChange() == ItemEvent.SELECTED));
  }

  public void bindComboBox(JComboBox comboBox, String listProperty, String selectionProperty)
  {
    // Each change of the list property replaces the whole combo model.
    updateComboBoxModel(comboBox, (List) getPropertyValue(listProperty));
    addPropertyChangeListener(listProperty, evt -> updateComboBoxModel(comboBox, (List) evt.getNewValue()));
    comboBox.setSelectedItem(getPropertyValue(selectionProperty));
    addPropertyChangeListener(selectionProperty, evt -> comboBox.setSelectedItem(evt.getNewValue()));
    // Only SELECTED events are written back; the DESELECTED event for the previous item is
    // ignored.
    comboBox.addItemListener(evt -> {
      if (evt.getStateChange() == ItemEvent.SELECTED)
        setPropertyValue(selectionProperty, evt.getItem());
    });
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    pcs.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener l)
  {
    pcs.addPropertyChangeListener(property, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    pcs.removePropertyChangeListener(l);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener l)
  {
    pcs.removePropertyChangeListener(property, l);
  }

  protected void firePropertyChange(String property, Object oldValue, Object newValue)
  {
    // Equal values fire nothing, and this includes a pair of nulls.
    if (!Objects.equals(oldValue, newValue))
      pcs.firePropertyChange(property, oldValue, newValue);
  }

  private void updateComboBoxModel(JComboBox comboBox, List values)
  {
    DefaultComboBoxModel model = new DefaultComboBoxModel<>();
    values.stream().forEach(value -> model.addElement(value));
    comboBox.setModel(model);
  }

  private Object getPropertyValue(String propertyName)
  {
    try
    {
      // PropertyDescriptor(name, class) needs both a getter and a setter named after the property,
      // otherwise it throws. That and any failure in the getter surface as a RuntimeException.
      Method getter = new PropertyDescriptor(propertyName, getClass()).getReadMethod();
      return getter.invoke(this);
    }
    catch (Throwable t)
    {
      throw new RuntimeException(t);
    }
  }

  private void setPropertyValue(String propertyName, Object value)
  {
    try
    {
      // The value must match the setter's parameter type; a mismatch surfaces as a
      // RuntimeException wrapping the reflection error.
      Method setter = new PropertyDescriptor(propertyName, getClass()).getWriteMethod();
      setter.invoke(this, value);
    }
    catch (Throwable t)
    {
      throw new RuntimeException(t);
    }
  }
}
