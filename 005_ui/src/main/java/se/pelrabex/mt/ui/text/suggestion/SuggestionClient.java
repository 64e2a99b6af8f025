/*
 * Lets a component say where its suggestion popup goes, which items to offer, and how a chosen
 * item is applied.
 */
package se.pelrabex.mt.ui.text.suggestion;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

public interface SuggestionClient<C extends JComponent, T>
{
    public Point getPopupLocation(C component);
    public void setSelectedItem(C invoker, T selectedItem);
    public List<T> getSuggestions(C invoker);
}
