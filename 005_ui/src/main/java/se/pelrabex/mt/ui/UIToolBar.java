/*
 * Builds a toolbar split by one glue component: left or top items are inserted just before the
 * glue, and right or bottom items are appended after it, so the glue pushes the two groups to
 * opposite ends. The Component add overloads pass each component through fixComponent, which
 * clears button text (except on check boxes and radio buttons), shrinks margins and turns off
 * border and focus painting. Buttons for actions come from createCustomActionComponent, which
 * gives a text-less button unless the action's "UIToolbar.defaultStyle" value is Boolean.TRUE.
 * removeAll puts the glue back so the split keeps working.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class UIToolBar extends JToolBar {

    /**
     * Gap in pixels used by the space helpers, as a rigid area, a horizontal strut or a vertical
     * strut.
     */
    private static final int SPACE = 15;
    
    /**
     * Divider between the two groups; its current index is the insertion point for left and top
     * items.
     */
    private final Component glue;
    
    public UIToolBar(int orientation) {
        super(orientation);
        
        // The glue matches the orientation and is the first child, so it starts at index 0 and
        // everything added left lands in front of it.
        add(glue = (orientation == SwingConstants.VERTICAL ? 
            Box.createVerticalGlue() : 
            Box.createHorizontalGlue()));
        setFloatable(false);
        setRollover(true);
    }

    /**
     * Removes all components but keeps the glue
     * that understands placement LEFT/RIGHT,
     * TOP/BOTTOM.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        // super.removeAll drops the glue too; without re-adding it, getComponentIndex(glue)
        // returns -1 and later left items would be appended on the right side.
        add(glue);
    }
    
    /*** common **************************************/
    
    public JComponent addLeft(final JComponent c) {
        // Inserting at the glue's index keeps left items in call order: with [L1, glue, R1] the
        // glue is at 1, so L2 goes in at 1, giving [L1, L2, glue, R1].
        add(c, getComponentIndex(glue));
        return c;
    }
    
    public JButton addLeft(final Action a) {
        // Same placement as above, but the button is built from the action by
        // createCustomActionComponent.
        return addAction(a, getComponentIndex(glue));
    }
    
    public JComponent addSeparatorLeft() {
        // A null size lets the separator take its default size from the look and feel.
        return addLeft(new JToolBar.Separator(null));
    }
    
    public JComponent addSpaceLeft() {
        // A 15 by 1 rigid area gives fixed horizontal space before the glue.
        return addLeft((JComponent) Box.createRigidArea(new Dimension(SPACE, 1)));
    }
    
    /**
     * The top methods reuse the left ones; in a vertical toolbar the glue is vertical, so "before
     * the glue" means above it.
     */
    public JComponent addTop(final JComponent c) {
        return addLeft(c);
    }
    
    public JButton addTop(final Action a) {
        return addLeft(a);
    }
    
    public JComponent addSeparatorTop() {
        return addSeparatorLeft();
    }
    
    public JComponent addSpaceTop() {
        return addTop((JComponent) Box.createVerticalStrut(SPACE));
    }
    
    public JComponent addRight(final JComponent c) {
        // Appending after the glue stacks right items outward in call order: R1 then R2 gives [..,
        // glue, R1, R2].
        add(c);
        return c;
    }
    
    public JButton addRight(final Action a) {
        return addAction(a);
    }
    
    public JComponent addSeparatorRight() {
        return addRight(new JToolBar.Separator(null));
    }
    
    public JComponent addSpaceRight() {
        return addRight((JComponent) Box.createHorizontalStrut(SPACE));
    }
    
    public JComponent addBottom(final JComponent c) {
        return addRight(c);
    }
    
    /**
     * Declared to return JComponent, although addRight hands back the JButton it created.
     */
    public JComponent addBottom(final Action a) {
        return addRight(a);
    }
    
    public JComponent addSeparatorBottom() {
        return addSeparatorRight();
    }
    
    public JComponent addSpaceBottom() {
        return addBottom((JComponent) Box.createVerticalStrut(SPACE));
    }
    
    /*** Internal **************************************/
    
    private JButton addAction(final Action action, final int index) {
        final JButton b = createCustomActionComponent(action);
        // The superclass add inserts the button without passing it through this class's
        // fixComponent again, so a default-style button keeps its text and normal look.
        super.add(b, index);
        return b;
    }

    private JButton addAction(final Action action) {
        // Goes to the add(Action) override below, which appends after the glue.
        return add(action);
    }
    
    /*** superclass overrides **************************************/
    
    @Override
    public Component add(final Component comp, final int index) {
        // Each Component add overload routes the component through fixComponent first, so buttons
        // added directly get the same compact style as action buttons.
        return super.add(fixComponent(comp), index);
    }

    @Override
    public Component add(final Component comp) {
        return super.add(fixComponent(comp));
    }

    @Override
    public void add(final Component comp, final Object constraints) {
        super.add(fixComponent(comp), constraints);
    }

    @Override
    public Component add(final String name, final Component comp) {
        return super.add(name, fixComponent(comp));
    }

    @Override
    public void add(final Component comp, final Object constraints, final int index) {
        super.add(fixComponent(comp), constraints, index);
    }
    
    @Override
    public JButton add(final Action a) {
        // The button is appended with the superclass add, so only createCustomActionComponent
        // decides whether it is restyled.
        final JButton b = createCustomActionComponent(a);
        super.add(b);
        return b;
    }
    
    protected JButton createCustomActionComponent(final Action a) {
        // Absent or false both lead to the text-less button; a non-Boolean value here throws
        // ClassCastException.
        final Boolean defaultStyle = (Boolean) a.getValue("UIToolbar.defaultStyle");
        if (!Boolean.TRUE.equals(defaultStyle)) {
            // JButton(Action) copies the action's name through setText, and it also does so when
            // the name changes later; dropping those calls keeps the button icon-only.
            JButton button = new JButton(a) {
                @Override
                public void setText(final String text) {
                } /* Ignore the text */
            };
            button = (JButton) fixComponent(button);
            return button;
        } else {
            // Default style keeps the action's text and the standard button look, without
            // fixComponent.
            return new JButton(a);
        }

    }
    
    protected Component fixComponent(final Component c) {
        // Components that are not buttons are returned unchanged, which includes the glue added in
        // the constructor.
        if (c instanceof AbstractButton) {
            final AbstractButton b = (AbstractButton) c;
            // Check boxes and radio buttons keep their text, which is their visible label.
            if (!(b instanceof JCheckBox) && !(b instanceof JRadioButton))
                b.setText("");
            b.setMargin(new Insets(4, 4, 4, 4));
            b.setSize(new Dimension(32, 32));
            b.setBorderPainted(false);
            b.setFocusPainted(false);
        }

        return c;
    }
    
    
    
    
    
    
    /**
     * Demo with a horizontal toolbar at the top and a vertical one on the right edge; since
     * fixComponent clears button text, the "left1" to "bottom2" buttons show up blank, placed on
     * either side of each glue.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                final JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(500, 500);
                frame.getContentPane().setLayout(new BorderLayout());
                
                final UIToolBar toolbar1 = new UIToolBar(SwingConstants.HORIZONTAL);
                frame.getContentPane().add(toolbar1, BorderLayout.NORTH);
                
                final JPanel pnl = new JPanel(new BorderLayout());
                pnl.add(new JPanel(), BorderLayout.CENTER);
                frame.getContentPane().add(pnl, BorderLayout.CENTER);
                
                final UIToolBar toolbar2 = new UIToolBar(SwingConstants.VERTICAL);
                pnl.add(toolbar2, BorderLayout.EAST);
                
                toolbar1.addLeft(new JButton("left1"));
                toolbar1.addLeft(new JButton("left2"));
                
                toolbar1.addRight(new JButton("right1"));
                toolbar1.addRight(new JButton("right2"));
                
                toolbar2.addTop(new JButton("top1"));
                toolbar2.addTop(new JButton("top2"));
                
                toolbar2.addBottom(new JButton("bottom1"));
                toolbar2.addBottom(new JButton("bottom2"));
                
                
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                
            }
        });
    }

    
    
    
}
