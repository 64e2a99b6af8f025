/*
 * Shared Color constants that the Pelrabex look-and-feel classes read directly. A base palette of
 * named colours comes first. Role-specific names follow, many of which are aliases holding the
 * same Color instance as a base colour. Because aliases share the instance, changing a base value
 * changes every alias that refers to it. Color instances cannot be changed, so each constant stays
 * at its value for the life of the program.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * Colors used by the Pelrabex look and feel.
 */
public class UIColorScheme {

    // Basic color set of Pelrabex
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(250, 187, 0);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(216, 128,
            11);
    public static final Color PELRABEX_ORANGE_DARK = new Color(233, 107, 16);
    public static final Color PELRABEX_GREEN_LIGHT = new Color(201, 211, 76);
    public static final Color PELRABEX_GREEN_MEDIUM = new Color(147, 159, 30);
    public static final Color PELRABEX_GREEN_DARK = new Color(57, 73, 0);
    /**
     * Also the title bar background of an inactive window.
     */
    public static final Color PELRABEX_GRAY_LIGHT = new Color(240, 240, 240);
    /**
     * Neutral shade of the maximize and restore buttons in an active window.
     */
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(190, 190, 190);
    /**
     * Title text colour, used as is for an active window and lightened with brighter() for an
     * inactive one.
     */
    public static final Color PELRABEX_GRAY_DARK = new Color(80, 80, 80);
    public static final Color PELRABEX_BLUE_LIGHT = new Color(92, 134, 164);
    public static final Color PELRABEX_BLUE_MEDIUM = new Color(66, 95, 118);
    public static final Color PELRABEX_PURPLE_LIGHT = new Color(161, 149, 176);
    public static final Color PELRABEX_PURPLE_MEDIUM = new Color(112, 103,
            135);
    /**
     * Hover tint of the iconify button.
     */
    public static final Color PELRABEX_YELLOW = new Color(255, 221, 0);
    /**
     * Outer line of the root pane border while its window is active.
     */
    public static final Color PELRABEX_WINDOW_BORDER = new Color(180, 180,
            180);
    /**
     * Title bar background while the window is active.
     */
    public static final Color PELRABEX_TITLE_PANE = new Color(200, 200, 200);
    public static final Color PELRABEX_BACKGROUND = Color.WHITE;
    /**
     * Toggle button selection fill and fill-border colour, and the selection background for
     * tables, lists and trees.
     */
    public static final Color PELRABEX_SELECTION = new Color(250, 212, 100);
    public static final Color PELRABEX_RED = new Color(220, 50, 0);

    public static final Color PELRABEX_RED_LIGHT = new Color(255, 210, 200);
    public static final Color PELRABEX_GRAY_MEDIUM_DARK = new Color(130, 130, 130);
    /**
     * Alias of PELRABEX_GRAY_MEDIUM_DARK; both names give the same instance.
     */
    public static final Color BRAND_GRAY = PELRABEX_GRAY_MEDIUM_DARK;
    public static final Color PELRABEX_TEXT_COLOR = new Color(40, 40, 40);
    public static final Color PELRABEX_BORDER_COLOR = new Color(210, 210, 210);
    public static final Color PELRABEX_TOOLBAR_BORDER_COLOR = PELRABEX_BORDER_COLOR;
    public static final Color PELRABEX_ITEM_HOVER = new Color(253, 238, 193);
    public static final Color PELRABEX_SELECTION_ACCENT = PELRABEX_ORANGE_MEDIUM;
    public static final Color PELRABEX_IMAGE_LIST_BORDER_COLOR = PELRABEX_ORANGE_MEDIUM;
    public static final Color PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR = PELRABEX_ORANGE_LIGHT;
    public static final Color PELRABEX_TAB_BORDER = PELRABEX_GRAY_MEDIUM;
    public static final Color PELRABEX_TAB_BACKGROUND = PELRABEX_GRAY_LIGHT;
    public static final Color PELRABEX_MENU_BAR_BACKGROUND_HOVER = PELRABEX_ORANGE_LIGHT;
    public static final Color PELRABEX_MENU_BAR_ITEM_FOREGROUND_SELECTED = PELRABEX_ORANGE_DARK;
    public static final Color PELRABEX_NAVIGATION_BUTTON_HOVER = PELRABEX_ITEM_HOVER;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED = PELRABEX_SELECTION;
    public static final Color PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE = PELRABEX_ORANGE_DARK;
    public static final Color DASHBOARD_DEFAULT_BORDER = PELRABEX_BORDER_COLOR;
    public static final Color DASHBOARD_DEFAULT_HEADER = PELRABEX_GRAY_LIGHT;

    // Main colors used in Pelrabex LF
    public static final Color MAIN_COLOR_LIGHT = PELRABEX_ORANGE_LIGHT;
    public static final Color MAIN_COLOR_MEDIUM = PELRABEX_ORANGE_DARK;
    public static final Color MAIN_COLOR_DARK = PELRABEX_ORANGE_DARK;

    public static final Color SECONDARY_COLOR_LIGHT = PELRABEX_GREEN_LIGHT;
    public static final Color SECONDARY_COLOR_MEDIUM = PELRABEX_GREEN_MEDIUM;
    public static final Color SECONDARY_COLOR_DARK = PELRABEX_GREEN_DARK;

    // Controls
    public static final Color TABLE_FOREGROUND = Color.BLACK;
    public static final Color TABLE_EVEN_BACKGROUND = Color.WHITE;
    /**
     * Same RGB as PELRABEX_GRAY_LIGHT but a separate instance; Color.equals compares values,
     * while == between the two is false.
     */
    public static final Color TABLE_ODD_BACKGROUND = new Color(240,240,240);
    public static final Color TABLE_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color TABLE_SELECTION_FOREGROUND = Color.BLACK;
    public static final Color LIST_FOREGROUND = Color.BLACK;
    public static final Color LIST_EVEN_BACKGROUND = Color.WHITE;
    public static final Color LIST_ODD_BACKGROUND = Color.WHITE;
    public static final Color LIST_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color LIST_SELECTION_FOREGROUND = Color.BLACK;
    public static final Color TREE_FOREGROUND = Color.BLACK;
    public static final Color TREE_BACKGROUND = Color.WHITE;
    public static final Color TREE_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color TREE_SELECTION_FOREGROUND = Color.BLACK;

}
