/*
 * Holds the three alternative controls for one navi panel, a top button, a bottom button and a
 * menu item, together with the panel's content, its listeners and its hide/show menu item.
 * setPosition makes the control matching a Position visible and hides the other two, or all three
 * for HIDDEN, while setSelected pushes one selection state to all three. A random UUID gives each
 * wrapper an identity that getID exposes as a string.
 */
package se.pelrabex.mt.ui.navibar;

import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Wrapper for a button/panel/content
 * 
 */
class NaviButton {
    private AbstractButton large;
    private AbstractButton small;
    private JComponent content;
    private UINaviPanel panel;

    private UUID id;
    private Position position;
    private JMenuItem menuItem;
    private JMenuItem hideShowMenuItem;
    private boolean selected;
    private ActionListener butListener;
    private ActionListener hideShowListener;

    /**
     * The position of the button
     * 
     */
    public static enum Position {
        BOTTOM, TOP, MENU, HIDDEN
    }

    /**
     * Constructor
     * 
     * @param panel
     *            the panel
     * @param top
     *            the top button
     * @param bottom
     *            the bottom button
     * @param item
     *            the menu item
     */
    NaviButton(UINaviPanel panel, AbstractButton top, AbstractButton bottom,
            JMenuItem item) {
        this.panel = panel;
        // The content is fetched once here, so getContent keeps returning this component even if
        // the panel later returns another.
        this.content = panel.getContent();
        this.large = top;
        this.small =bottom;
        this.menuItem = item;
        // Only records MENU; the controls' visibility is not touched until setPosition is called.
        this.position = Position.MENU;
        id = UUID.randomUUID();
    }

    JMenuItem getMenuItem() {
        return this.menuItem;
    }

    AbstractButton getTopButton() {
        return this.large;
    }

    AbstractButton getBottomButton() {
        return this.small;
    }

    Position getPosition() {
        return position;
    }

    /**
     * All three controls must be non-null, since each is updated here and in setPosition.
     */
    void setSelected(boolean selected) {
        this.large.setSelected(selected);
        this.small.setSelected(selected);
        this.menuItem.setSelected(selected);
        this.selected = selected;
    }

    boolean isSelected() {
        return this.selected;
    }

    /**
     * For example, BOTTOM shows only the small button; HIDDEN, or any other value including null,
     * hides all three.
     */
    void setPosition(Position position) {
        if (position == Position.TOP) {
            this.large.setVisible(true);
            this.small.setVisible(false);
            this.menuItem.setVisible(false);
        } else if (position == Position.BOTTOM) {
            this.large.setVisible(false);
            this.small.setVisible(true);
            this.menuItem.setVisible(false);
        } else if (position == Position.MENU) {
            this.large.setVisible(false);
            this.small.setVisible(false);
            this.menuItem.setVisible(true);
        } else {
            this.large.setVisible(false);
            this.small.setVisible(false);
            this.menuItem.setVisible(false);
        }
        this.position = position;
    }

    String getID() {
        return id.toString();
    }

    JComponent getContent() {
        return this.content;
    }

    UINaviPanel getPanel() {
        return this.panel;
    }

    /**
     * Set the button listener
     * 
     * @param listener
     *            the listener
     */
    void setListener(ActionListener listener) {
        this.butListener = listener;
    }

    ActionListener getListener() {
        return this.butListener;
    }

    void setHideShowenuItem(JMenuItem item) {
        this.hideShowMenuItem = item;
    }

    JMenuItem getHideShowMenuItem() {
        return this.hideShowMenuItem;
    }

    void setHideShowListener(ActionListener listener) {
        this.hideShowListener = listener;
    }

    ActionListener getHideShowListener() {
        return this.hideShowListener;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NaviButton) {
            // Compares id references, which differ for any two wrappers since each constructor
            // makes its own UUID, so a wrapper equals only itself.
            return ((NaviButton) obj).id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
