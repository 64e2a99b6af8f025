/*
 * Provides a free-text pattern filter backed by a text field. Typing restarts a one-second timer,
 * so a change is fired only after input pauses; the field border turns orange whenever it holds
 * non-blank text. The field paints a faded icon and, while empty and unfocused, a placeholder
 * text. apply sends the trimmed text as the query pattern, with blank text cleared to null.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class PatternFilter extends AbstractQueryFilter
{
    private final JTextField filter;
    /**
     * Debounce timer: each edit restarts it, and timeout fires the change after 1000 ms without
     * edits.
     */
    private final Timer timer = new Timer(1000, evt -> timeout());
    /**
     * Border saved from the look and feel, restored when the field becomes blank.
     */
    private final Border defaultFilterBorder;
    private final Border activeFilterBorder;
    
    public PatternFilter(Context context)
    {
        super(context);
        final Icon fieldIcon = new HiDpiIcon(
                URLS.createURL("icon:t16/font.png"));
        filter = new JTextField() {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D)g;
                Composite comp = g2.getComposite();
                // The icon is drawn at 30% opacity, 5 pixels from the right edge and centred
                // vertically.
                g2.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, .3F));
                fieldIcon.paintIcon(
                        null, g2, 
                        getWidth()-fieldIcon.getIconWidth()-5, 
                        (getHeight()-fieldIcon.getIconHeight())/2);
                // Restoring the composite keeps the placeholder below at full opacity.
                g2.setComposite(comp);
                // The placeholder appears only when the field is empty and unfocused.
                if (getText().length() > 0 || hasFocus()) {
                    return;
                }
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                String text = Babel.getInstance().getString(
                        "PatternFilter.filter");
                FontMetrics fm = g2.getFontMetrics();
                // Centres the text vertically by baseline: with height 24, font height 16 and
                // ascent 12 the baseline is (24 - 16) / 2 + 12 = 16.
                g.drawString(text, 5, (getHeight() - fm.getHeight()) / 2 + 
                    fm.getAscent());
            }
        };
        // Repaints on focus changes so the placeholder is hidden on focus and shown again on
        // leaving an empty field.
        filter.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e)
            {
                filter.repaint();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                filter.repaint();
            }
        });
        filter.setColumns(15);
        filter.setFont(QueryBuilderImpl.CONTROL_FONT);
        defaultFilterBorder = filter.getBorder();
        activeFilterBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(
                        UIColorScheme.PELRABEX_ORANGE_MEDIUM, 2),
                BorderFactory.createEmptyBorder(2, 1, 2, 0));
        filter.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e)
            {
                updateFilterState();
                // Restarting while running pushes the deadline back, so rapid typing fires one
                // change at the end.
                if (timer.isRunning()) {
                    timer.restart();
                }
                else {
                    timer.start();
                }
            }
        });
        // Sets the initial border to match the starting text.
        updateFilterState();
    }
    
    @Override
    public String getName()
    {
        return Babel.getInstance().getString("PatternFilter.title");
    }

    @Override
    public Icon getIcon()
    {
        return new HiDpiIcon(URLS.createURL("icon:t24/font.png"));
    }

    @Override
    public boolean isRemovable()
    {
        return true;
    }

    @Override
    public boolean isApplicable(MTQuery query)
    {
        return query instanceof MTPatternQuery;
    }
    
    @Override
    public boolean isApplied(MTQuery query)
    {
        return query.getState().isWithPattern();
    }

    @Override
    public void loadFromQuery(MTQuery query)
    {
        String fullPattern = query.getState().getPattern();
        // Flags are stripped so only the plain pattern appears in the field.
        fullPattern = MTPatternQuery.removeFlags(fullPattern);
        filter.setText(fullPattern);
        // Setting the text starts the timer via the document listener; calling timeout stops it
        // and fires the change at once instead of after the delay.
        timeout();
    }

    @Override
    public MTQuery apply(MTQuery query)
    {
        String text = filter.getText().trim();
        // Whitespace-only input becomes a null pattern, which the query receives in place of an
        // empty string.
        return ((MTPatternQuery)query).withPattern(
                text.isEmpty() ? null : text,
                getContext().getStore().getCurrentLanguage(), false, true);
    }

    @Override
    public JComponent getFilterComponent()
    {
        return filter;
    }
    
    private void timeout()
    {
        // Swing timers repeat by default, so stopping here prevents the change from firing every
        // second.
        timer.stop();
        fireChange();
    }

    private void updateFilterState()
    {
        // Blank or whitespace-only text counts as inactive and gets the default border.
        if (filter.getText().trim().isEmpty()) {
            filter.setBorder(defaultFilterBorder);
        } else {
            filter.setBorder(activeFilterBorder);
        }
    }
}
