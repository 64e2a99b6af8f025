/*
 * Wraps whichever Swing look and feel is installed when it is constructed, forwarding identity,
 * layout, error feedback and lifecycle calls to it while adding its own component defaults on top.
 * getDefaults fetches the delegate's UIDefaults table and hands it to initComponentDefaults, which
 * writes custom or Basic UI delegates, UIColorScheme colours, borders and fonts into it, with
 * separate branches for Windows, Linux and macOS. A base look and feel must therefore be active in
 * UIManager before this one is created, as main does with the system look and feel. Window
 * decorations, the custom root pane UI and the frame borders are left out on macOS, so the native
 * decorations and delegates stay in use there.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Enumeration;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import javax.swing.plaf.basic.BasicMenuBarUI;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicMenuUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.plaf.basic.BasicTreeUI;

import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.tabs.nicetabs.NiceTabbedPaneUI;

public class PelrabexLookAndFeel extends LookAndFeel {

    /**
     * The wrapped look and feel. All of the overrides that follow forward to it, except that
     * getDisabledIcon handles ImageIcons itself, getSupportsWindowDecorations decides on its own,
     * and getDefaults edits the table the delegate returns.
     */
    private final LookAndFeel delegate;

    public PelrabexLookAndFeel() {
        super();
        // use the currently installed LAF as delegate
        delegate = UIManager.getLookAndFeel();
    }

    @Override
    public LayoutStyle getLayoutStyle() {
        return delegate.getLayoutStyle();
    }

    @Override
    public void provideErrorFeedback(Component component) {
        delegate.provideErrorFeedback(component);
    }

    @Override
    public Icon getDisabledIcon(JComponent component, Icon icon) {
        // An ImageIcon gets its greyed-out version from GraphicsUtil; any other icon type falls
        // back to the delegate's way of disabling icons.
        if (icon instanceof ImageIcon) {
            return GraphicsUtil.createDisabledIcon(icon);
        } else {
            return delegate.getDisabledIcon(component, icon);
        }
    }

    @Override
    public Icon getDisabledSelectedIcon(JComponent component, Icon icon) {
        return delegate.getDisabledSelectedIcon(component, icon);
    }

    @Override
    public String getName() {
        // The name, ID and description are the delegate's, so UIManager reports this look and feel
        // under the wrapped one's identity.
        return delegate.getName();
    }

    @Override
    public String getID() {
        return delegate.getID();
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public boolean getSupportsWindowDecorations() {
        // Decorations are off on macOS, where PelrabexRootPaneUI and the custom frame borders
        // are never installed. Elsewhere they are on, so
        // JFrame.setDefaultLookAndFeelDecorated(true) takes effect.
        if (UISwingUtils.MAC_OS_X) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return delegate.isNativeLookAndFeel();
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return delegate.isSupportedLookAndFeel();
    }

    @Override
    public void initialize() {
        // Lifecycle calls are forwarded so that the delegate is set up when UIManager installs
        // this look and feel and torn down when it is replaced.
        delegate.initialize();
    }

    @Override
    public void uninitialize() {
        delegate.uninitialize();
    }

    @Override
    public UIDefaults getDefaults() {
        // The delegate's table is edited in place and then returned, so every key put in
        // initComponentDefaults replaces the delegate's value for that key.
        UIDefaults defaults = delegate.getDefaults();
        initComponentDefaults(defaults);
        return defaults;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    private void initComponentDefaults(UIDefaults defaults) {
        // Windows only. Constructing a JFXPanel starts the JavaFX toolkit as a side effect, and
        // the toolkit has to be running before Platform.runLater accepts the task that sets the
        // stylesheet on the FX thread. The catch covers only the startup and the scheduling; the
        // lambda itself runs later on the FX thread, outside this try.
        if (UISwingUtils.WINDOWS) {
            try {
                // Init JavaFx components
                new JFXPanel();
                Platform.runLater(() -> {
                    Application.setUserAgentStylesheet(
                            getClass().getResource("/jfx-scroll-pane.css").toExternalForm());
                });
            } catch (Exception ex) {
            }
        }

        // The menu font is derived from UIManager's current Menu.font rather than from defaults,
        // at 15pt by default. Linux and macOS derive it again at 12pt once their font replacement
        // has run.
        Font menuFont = UIManager.getFont("Menu.font").deriveFont(15f);
        if (UISwingUtils.LINUX) {
            // Linux: every FontUIResource value found in UIManager's defaults is replaced by plain
            // Verdana 12. The writes go through UIManager.put, not into the defaults table passed
            // in, and fonts that are not FontUIResources are left as they are.
            Enumeration keys = UIManager.getDefaults().keys();

            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = UIManager.get(key);

                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fnt = new FontUIResource("Verdana",
                            Font.PLAIN, 12);
                    UIManager.put(key, fnt);
                }
            }
            menuFont = UIManager.getFont("Menu.font").deriveFont(12f);
        }

        // macOS: the same replacement as on Linux, but with plain Helvetica 12.
        if (UISwingUtils.MAC_OS_X) {
            Enumeration keys = UIManager.getDefaults().keys();

            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = UIManager.get(key);

                if (value != null && value instanceof FontUIResource) {
                    FontUIResource fnt = new FontUIResource("Helvetica",
                            Font.PLAIN, 12);
                    UIManager.put(key, fnt);
                }
            }
            menuFont = UIManager.getFont("Menu.font").deriveFont(12f);
        }

        // Off macOS the custom button UI and its colours are installed; on macOS the delegate's
        // native buttons are kept. The combo box, menu and root pane sections below use the same
        // split.
        if (!UISwingUtils.MAC_OS_X) {
            defaults.put("ButtonUI", PelrabexButtonUI.class.getName());
            defaults.put("Button.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("Button.foreground", Color.BLACK);
        }
        defaults.put("CheckBox.background", UIColorScheme.PELRABEX_BACKGROUND);
        // Colour chooser swatches, both the main grid and the recent list, are shrunk to 12 by 12
        // pixels.
        defaults.put("ColorChooser.swatchesSwatchSize", new Dimension(12, 12));
        defaults.put("ColorChooser.swatchesRecentSwatchSize", new Dimension(12, 12));
        if (!UISwingUtils.MAC_OS_X) {
            defaults.put("ComboBoxUI", PelrabexComboBoxUI.class.getName());
            defaults.put("ComboBox.buttonBackground", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("ComboBox.buttonShadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ComboBox.buttonDarkShadow", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("ComboBox.buttonHighlight", UIColorScheme.PELRABEX_GRAY_LIGHT);

            defaults.put("ComboBox.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("ComboBox.selectionForeground", Color.BLACK);
        }
        defaults.put("FormattedTextField.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        // List.selectionForeground informs the color of the font when selected
        defaults.put("List.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("List.selectionForeground", Color.BLACK);

        if (!UISwingUtils.MAC_OS_X) {
            // The menus, menu bar and check-box menu items are switched to the Basic delegates,
            // which read the colour, opacity and font keys set next to them. Each of the three
            // item kinds shares the same background, selection colour and menuFont.
            defaults.put("MenuUI", BasicMenuUI.class.getName());
            defaults.put("Menu.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("Menu.opaque", true);
            defaults.put("Menu.foreground", Color.BLACK);
            defaults.put("Menu.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("Menu.selectionForeground", Color.BLACK);
            defaults.put("Menu.font", menuFont);
            defaults.put("MenuBarUI", BasicMenuBarUI.class.getName());
            defaults.put("MenuBar.background", UIColorScheme.PELRABEX_BACKGROUND);
            // The menu bar gets 3 pixels of empty space above and below and none at the sides.
            defaults.put("MenuBar.border", BorderFactory.createEmptyBorder(3, 0, 3, 0));
            defaults.put("MenuItemUI", BasicMenuItemUI.class.getName());
            defaults.put("MenuItem.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("MenuItem.opaque", true);
            defaults.put("MenuItem.foreground", Color.BLACK);
            defaults.put("MenuItem.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("MenuItem.selectionForeground", Color.BLACK);
            defaults.put("MenuItem.font", menuFont);
            defaults.put("CheckBoxMenuItemUI", BasicCheckBoxMenuItemUI.class.getName());
            defaults.put("CheckBoxMenuItem.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("CheckBoxMenuItem.opaque", true);
            defaults.put("CheckBoxMenuItem.foreground", Color.BLACK);
            defaults.put("CheckBoxMenuItem.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("CheckBoxMenuItem.selectionForeground", Color.BLACK);
            defaults.put("CheckBoxMenuItem.font", menuFont);
        }

        defaults.put("OptionPane.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("Panel.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("PasswordField.selectionBackground", UIColorScheme.PELRABEX_SELECTION);

        defaults.put("PopupMenuUI", BasicPopupMenuUI.class.getName());
        defaults.put("PopupMenu.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("PopupMenu.border", BorderFactory
                .createLineBorder(UIColorScheme.PELRABEX_GRAY_MEDIUM));
        // With consumeEventOnClose set to false, the click that closes a popup menu is also passed
        // on to the component underneath it.
        defaults.put("PopupMenu.consumeEventOnClose", false);
        defaults.put("ProgressBarUI", BasicProgressBarUI.class.getName());
        defaults.put("ProgressBar.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("ProgressBar.foreground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("ProgressBar.selectionBackground", Color.BLACK);
        defaults.put("ProgressBar.selectionForeground", Color.BLACK);

        defaults.put("ProgressBar.cellSpacing", 0);
        defaults.put("ProgressBar.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_LIGHT));

        defaults.put("RadioButton.background", UIColorScheme.PELRABEX_BACKGROUND);

        if (!UISwingUtils.MAC_OS_X) {
            // The custom root pane UI is used together with one compound border for frames and
            // every dialog type. The border is a 1px window-border line outside a 5px title-pane
            // line, which makes 6px on each side. It only takes effect with decorated windows,
            // matching getSupportsWindowDecorations returning true off macOS.
            defaults.put("RootPaneUI", PelrabexRootPaneUI.class.getName());
            Border rootBorder = BorderFactory
                    .createCompoundBorder(
                            BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER, 1),
                            BorderFactory.createLineBorder(UIColorScheme.PELRABEX_TITLE_PANE, 5));

            defaults.put("RootPane.frameBorder", rootBorder);
            defaults.put("RootPane.plainDialogBorder", rootBorder);
            defaults.put("RootPane.informationDialogBorder", rootBorder);
            defaults.put("RootPane.errorDialogBorder", rootBorder);
            defaults.put("RootPane.colorChooserDialogBorder", rootBorder);
            defaults.put("RootPane.fileChooserDialogBorder", rootBorder);
            defaults.put("RootPane.questionDialogBorder", rootBorder);
            defaults.put("RootPane.warningDialogBorder", rootBorder);
        }

        defaults.put("ScrollPane.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_MEDIUM));

        defaults.put("Slider.background", Color.WHITE);
        // The custom split pane UI is installed on every platform, macOS included.
        defaults.put("SplitPaneUI", PelrabexSplitPaneUI.class.getName());
        defaults.put("SplitPaneDivider.draggingColor", UIColorScheme.PELRABEX_GRAY_MEDIUM);
        defaults.put("SplitPane.background", Color.WHITE);
        defaults.put("TabbedPane.selected", Color.WHITE);
        defaults.put("TabbedPane.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("TabbedPane.light", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("TabbedPane.highlight", UIColorScheme.PELRABEX_GRAY_MEDIUM);
        defaults.put("TabbedPane.shadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("TabbedPane.darkShadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
        // Tabbed-pane content gets a 1px inset on each side.
        defaults.put("TabbedPane.contentBorderInsets", new Insets(1, 1, 1, 1));

        // NiceTabbedPaneUI reads the double-underscore keys. Moving and closing tabs are turned
        // off by default.
        defaults.put("TabbedPaneUI", NiceTabbedPaneUI.class.getName());
        defaults.put("__nice_tabbed_pane_can_move_tabs__", false);
        defaults.put("__nice_tabbed_pane_can_close_tabs__", false);
        // The tab fonts come from UIManager's Label.font at 12pt, which on Linux and macOS is
        // already the replacement font. The selected tab uses a bold variant and the "dirty" key a
        // bold-italic variant.
        Font niceTabWaitingFont = UIManager.getFont("Label.font").deriveFont(12f);
        defaults.put("__nice_tabbed_pane_font__", niceTabWaitingFont);
        defaults.put("__nice_tabbed_pane_selected_font__", niceTabWaitingFont.deriveFont(Font.BOLD));
        defaults.put("__nice_tabbed_pane_dirty_font__", niceTabWaitingFont.deriveFont(Font.BOLD | Font.ITALIC));
        defaults.put("__nice_tabbed_pane_selected_text_color__", UIColorScheme.MAIN_COLOR_MEDIUM);

        // The table grid is a very light grey, RGB 230 in each channel.
        defaults.put("Table.gridColor", new Color(230, 230, 230));
        defaults.put("Table.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("Table.selectionForeground", Color.BLACK);
        defaults.put("TextArea.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("TextArea.selectionForeground", UIColorScheme.PELRABEX_GRAY_DARK);
        defaults.put("TextField.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("TextField.selectionForeground", UIColorScheme.PELRABEX_GRAY_DARK);
        defaults.put("TextPane.selectionBackground", UIColorScheme.PELRABEX_SELECTION);
        defaults.put("TextPane.selectionForeground", UIColorScheme.PELRABEX_GRAY_DARK);

        defaults.put("ToggleButtonUI", PelrabexToggleButtonUI.class.getName());
        defaults.put("ToggleButton.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("ToggleButton.foreground", Color.BLACK);
        defaults.put("ToolBar.background", UIColorScheme.PELRABEX_BACKGROUND);
        defaults.put("ToolTip.background", UIColorScheme.PELRABEX_GRAY_LIGHT);
        defaults.put("ToolTip.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_MEDIUM));

        // The tooltip font is read from the delegate's table and enlarged to 14pt, keeping its
        // family and style.
        Font f = defaults.getFont("ToolTip.font");
        defaults.put("ToolTip.font", f.deriveFont(14f));
        defaults.put("Viewport.background", UIColorScheme.PELRABEX_BACKGROUND);

        // Platform specific overrides
        if (UISwingUtils.LINUX) {

            // Linux and macOS both paint panel foregrounds in dark orange.
            defaults.put("Panel.foreground", UIColorScheme.PELRABEX_ORANGE_DARK);

            // Linux: check boxes, radio buttons, scroll bars, tool bars and trees are switched to
            // the Basic delegates, which read the colour keys set here. CheckBox.background is
            // written again with the same value it was given above.
            defaults.put("CheckBoxUI", BasicCheckBoxUI.class.getName());
            defaults.put("CheckBox.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("CheckBox.border", BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_DARK));
            defaults.put("RadioButtonUI", BasicRadioButtonUI.class.getName());
            defaults.put("ScrollBarUI", BasicScrollBarUI.class.getName());
            defaults.put("ScrollBar.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("ScrollBar.foreground", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ScrollBar.highlight", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ScrollBar.darkShadow", UIColorScheme.PELRABEX_GRAY_DARK);
            defaults.put("ScrollBar.shadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ScrollBar.thumb", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ScrollBar.thumbDarkShadow", UIColorScheme.PELRABEX_GRAY_DARK);
            defaults.put("ScrollBar.thumbHighlight", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ScrollBar.thumbShadow", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("ScrollBar.track", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("ScrollBar.trackHighlight", UIColorScheme.PELRABEX_GRAY_LIGHT);
            // The scroll bars are 16 pixels wide, with the thumbHeight key set to 0.
            defaults.put("ScrollBar.thumbHeight", 0);
            defaults.put("ScrollBar.width", 16);
            defaults.put("TabbedPane.borderHighlightColor", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("TabbedPane.contentAreaColor", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("ToolBarUI", BasicToolBarUI.class.getName());
            defaults.put("ToolBar.border", BorderFactory.createEmptyBorder());

            defaults.put("TreeUI", BasicTreeUI.class.getName());
            defaults.put("Tree.background", UIColorScheme.PELRABEX_BACKGROUND);
            defaults.put("Tree.foreground", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("Tree.line", UIColorScheme.PELRABEX_SELECTION);
            defaults.put("Tree.dropLineColor", UIColorScheme.PELRABEX_GRAY_LIGHT);
            // The tree expand and collapse icons are loaded from classpath resources while the
            // defaults are being built, so both images have to be packaged with the application.
            defaults.put("Tree.collapsedIcon",
                    new ImageIcon(getClass().getResource("/icons/tiny/expand_small_silver.png")));
            defaults.put("Tree.expandedIcon",
                    new ImageIcon(getClass().getResource("/icons/tiny/collapse_small_silver.png")));
        } else if (UISwingUtils.MAC_OS_X) {
            defaults.put("Panel.foreground", UIColorScheme.PELRABEX_ORANGE_DARK);
            // macOS: a medium-grey line plus 2px of padding, 3px of inset per side in total. It is
            // shared by text fields, password fields and table header cells, and the text fields
            // use the Basic delegates so that this border applies.
            Border textFieldBorder = BorderFactory
                    .createCompoundBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_MEDIUM),
                            BorderFactory.createEmptyBorder(2, 2, 2, 2));
            defaults.put("TextFieldUI", BasicTextFieldUI.class.getName());
            defaults.put("TextField.border", textFieldBorder);
            defaults.put("PasswordFieldUI", BasicPasswordFieldUI.class.getName());
            defaults.put("PasswordField.border", textFieldBorder);
            // PelrabexTableHeaderUI reads this key when it is created. On other platforms it
            // falls back to the same light gray.
            defaults.put("TableHeader.background", UIColorScheme.PELRABEX_GRAY_LIGHT);
            defaults.put("TableHeader.cellBorder", textFieldBorder);
        }
        
        // The custom table header UI is installed on every platform. Its constructor reads
        // TableHeader.background, so that key must already be set when a header is created.
        defaults.put("TableHeaderUI", PelrabexTableHeaderUI.class.getName());

    }

    /**
     * Test driver.
     *
     * @param args the args.
     */
    public static void main(String[] args) {
        // Test driver. The system look and feel is installed first so that the constructor
        // captures it as the delegate.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                UIManager.setLookAndFeel(new PelrabexLookAndFeel());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | UnsupportedLookAndFeelException ex) {
                throw new RuntimeException(ex);
            }
            // This flag must be set before the JFrame is constructed; off macOS the frame then
            // gets PelrabexRootPaneUI decorations and the custom border.
            JFrame.setDefaultLookAndFeelDecorated(true);
            JFrame frame = new JFrame();
            frame.setTitle("2c8 Modeling Tool");
            JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            sp.setLeftComponent(new JPanel());
            sp.setRightComponent(new JPanel());
            // The divider starts 200 pixels from the left edge of the 500-pixel-wide frame.
            sp.setDividerLocation(200);
            frame.getContentPane().add(sp);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(500, 500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
