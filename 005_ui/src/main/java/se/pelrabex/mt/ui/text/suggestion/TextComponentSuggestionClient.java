/*
 * Connects a text component to the suggestion contract: a supplied function turns the trimmed text
 * into suggestions, and a chosen item replaces the text with its toString form.
 */
package se.pelrabex.mt.ui.text.suggestion;

import java.awt.Point;
import java.util.List;
import java.util.function.Function;

import javax.swing.text.JTextComponent;

public class TextComponentSuggestionClient<T> implements SuggestionClient<JTextComponent, T>
{
    private final Function<String, List<T>> suggestionProvider;

    public TextComponentSuggestionClient(final Function<String, List<T>> suggestionProvider)
    {
        this.suggestionProvider = suggestionProvider;
    }

    @Override
    public Point getPopupLocation(JTextComponent invoker)
    {
        // Puts the popup at the component's left edge, just below its preferred height; a 22-pixel
        // field gives the point (0, 22).
        return new Point(0, invoker.getPreferredSize().height);
    }

    @Override
    public void setSelectedItem(JTextComponent invoker, T selectedItem)
    {
        invoker.setText(selectedItem.toString());
    }

    @Override
    public List<T> getSuggestions(JTextComponent invoker)
    {
        // Trimming keeps leading and trailing spaces out of the query.
        return suggestionProvider.apply(invoker.getText().trim());
    }


}
