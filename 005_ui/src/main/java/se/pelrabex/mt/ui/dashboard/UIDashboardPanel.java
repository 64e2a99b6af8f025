/*
 * Builds a bordered card with a fixed-height header, a vertically scrolling center and an optional
 * footer. The header shows a bold title and, when actions are given, a gear button that opens a
 * popup menu of them. The footer holds one borderless button for the footer action and is only
 * added to the card when that action exists. Callers swap the single center component through
 * setContent and removeAllContent. The tooltip text comes from the UIStrings resource bundle.
 */
package se.pelrabex.mt.ui.dashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIDashboardPanel extends JPanel {
    
    /**
     * Loaded when the panel is built; ResourceBundle.getBundle throws MissingResourceException if
     * no UIStrings bundle is found.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("UIStrings", Locale.getDefault());

    // size for header and footer
    final private int headerSize = 27;
    
    // scroller
    private final JScrollPane scrollPane;
    
    // header and footer
    private final JPanel header;
    private final JPanel footer;

    // footer
    private final Action footerAction;

    // settings
    private JPanel settingsContainer;
    
    // color of disabled footer button
    private Color disabledColor;
    
    /**
     * headerColor fills both header and footer; borderColor draws the outer frame and the lines
     * that separate header and footer from the center.
     */
    public UIDashboardPanel (String title,
                             boolean darkTitle,
                             Color headerColor,
                             Color borderColor,
                             List<Action> headerActions,
                             Action footerAction) {
        
        setLayout(new BorderLayout());
        
        // font
        Font font = getFont().deriveFont(Font.BOLD, 14f);
        
        // header
        header = new JPanel();
        header.setLayout(new BorderLayout());
        header.setBackground(headerColor);
        header.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor),
                                                            BorderFactory.createEmptyBorder(0, 8, 0, 4)));
        // Minimum, preferred and maximum heights are all pinned to 27 pixels while the width stays
        // whatever the panel reports.
        header.setMinimumSize(new Dimension(header.getMinimumSize().width, headerSize));
        header.setPreferredSize(new Dimension(header.getPreferredSize().width, headerSize));
        header.setMaximumSize(new Dimension(header.getMaximumSize().width, headerSize));

        // footer
        footer = new JPanel();
        footer.setLayout(new BorderLayout());
        footer.setBackground(headerColor);
        footer.setMinimumSize(new Dimension(footer.getMinimumSize().width, headerSize));
        footer.setPreferredSize(new Dimension(footer.getPreferredSize().width, headerSize));
        footer.setMaximumSize(new Dimension(footer.getMaximumSize().width, headerSize));
        footer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
                                                            BorderFactory.createEmptyBorder(0, 8, 0, 4)));

        // title of dashboard (header)
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(font);
        // A light title is drawn in white for dark header colors; a dark title keeps the default
        // foreground.
        if (!darkTitle)
            titleLabel.setForeground(Color.WHITE);
        
        // header components
        header.add(titleLabel, BorderLayout.CENTER);
        // Runs after the title is placed in CENTER, so the gear button goes to the header's EAST
        // side.
        setHeaderActions(headerActions);
        
        // footer button
        this.footerAction = footerAction;
        // Without a footer action the footer panel is still built but never added, so no footer
        // shows.
        if (footerAction != null) {
            JButton btnFooterAction = new JButton(footerAction);
            // disabledColor is still null here, so the button's disabled-foreground property stays
            // null until setDisabledFooterButtonColor is called.
            makeMinimalistButton(btnFooterAction);
            // Added first, so the button is component 0 of the footer, which
            // setDisabledFooterButtonColor relies on.
            footer.add(btnFooterAction, BorderLayout.EAST);
            // An empty component fills the footer's center, leaving the button on the right edge.
            footer.add(new JComponent() {}, BorderLayout.CENTER);
            btnFooterAction.setFont(font);
            add(footer, BorderLayout.SOUTH);
        }
        
        // scroller
        scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Each arrow or wheel step scrolls 20 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
        // Paints the viewport white, so any area the content does not cover also looks white.
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBackground(Color.WHITE);
        
        // this component
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(borderColor, 1));
        
        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Replaces the single scrolled component; the horizontal bar is never shown, so wide content
     * is clipped.
     */
    public void setContent (JComponent c) {
        scrollPane.setViewportView(c);
    }
    
    /**
     * Returns null until content is set, because the scroll pane starts with no view.
     */
    public JComponent getContent() {
        return (JComponent)scrollPane.getViewport().getView();
    }
    
    /**
     * Leaves an empty panel in place, so getContent returns that panel afterward instead of null.
     */
    public void removeAllContent() {
        scrollPane.setViewportView(new JPanel());
    }
    
    public Action getFooterAction() {
        return footerAction;
    }
    
    public void setDisabledFooterButtonColor (Color disabledColor) {
        this.disabledColor = disabledColor;
        // the footer only holds a button when a footer action was given
        if (footerAction != null) {
            ((JButton)footer.getComponent(0)).putClientProperty("Button.disabledForeground", disabledColor);
        }
    }
    
    /**
     * Drops any earlier gear container first, so repeated calls never stack buttons; a null or
     * empty list leaves the header without one.
     */
    protected void setHeaderActions (List<Action> headerActions) {
        if (settingsContainer != null) {
            header.remove(settingsContainer);
            settingsContainer = null;
        }
        
        if (headerActions != null && !headerActions.isEmpty()) {
            JButton btn = createSettingsButton(headerActions);
            settingsContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
            settingsContainer.setOpaque(false);
            settingsContainer.add(btn);
            header.add(settingsContainer, BorderLayout.EAST);
        }
    }

    /**
     * Creating a URL with the "icon:" scheme throws MalformedURLException when no handler for that
     * protocol is registered, and the classpath arrow icon is used instead.
     */
    private JButton createSettingsButton (List<Action> actions) {
        Icon icon;
        try {
            icon = new HiDpiIcon(new URL("icon:t16/gearwheel.png"));
        } catch (MalformedURLException ex) {
            icon = new HiDpiIcon(getClass().getResource("/icons/tiny/dropdownarrow.png"));
        }
        
        JButton button = new JButton();
        button.setAction(new AbstractAction("", icon) {
            @Override
            public void actionPerformed (ActionEvent e) {
                // A new menu is built on each press from the list as it is then, and shown just
                // under the button.
                JPopupMenu menu = new JPopupMenu();
                actions.stream().forEach(action -> menu.add(action));
                menu.show(button, 0, button.getHeight());
            }
        });
        button.setToolTipText(bundle.getString("StartPage.settings"));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        // Gives the icon-only button a fixed 24 by 24 size, since it has no text and no border.
        button.setPreferredSize(new Dimension(24, 24));
        return button;
    }
    
    /**
     * Strips the button to its text: hand cursor, no fill, border, rollover or focus painting.
     */
    private void makeMinimalistButton(JButton button) {
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(false);
        button.setBorder(null);
        button.setFocusPainted(false);
        button.putClientProperty("Button.disabledForeground", disabledColor);
        button.putClientProperty("se.pelrabex.please.dont.paint.the.content.area.if.I.ask.you.to.not.paint.content.area", Boolean.TRUE);
    }
    
    /**
     * Demo that shows one dashboard with one header action and one footer action in an 800 by 500
     * frame.
     */
    public static void main (String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame f = new JFrame("TEST");
            f.setPreferredSize(new Dimension(800, 500));
            f.setMaximumSize(new Dimension(800, 500));
            f.setMinimumSize(new Dimension(800, 500));
            f.setLocationRelativeTo(null);
            UIDashboardPanel p = new UIDashboardPanel(
                    "Get started",
                    true,
                    new Color(243, 161, 52),
                    UIColorScheme.PELRABEX_ORANGE_MEDIUM,
                    Arrays.asList(new Action[]{new AbstractAction("FooBarBaz") {
                        @Override public void actionPerformed(ActionEvent e) {
                            System.out.println("Pressed a setting item");
                        }
                    }}),
                    new AbstractAction("Open") {
                        @Override public void actionPerformed(ActionEvent e) {
                            System.out.println("Pressed footer action");
                        }
                    }
            );
            JPanel container = new JPanel();
            container.setLayout(new BorderLayout());
            container.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 10));
            container.add(p, BorderLayout.CENTER);
            f.add(container);
            f.setVisible(true);
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        });
    }
}
