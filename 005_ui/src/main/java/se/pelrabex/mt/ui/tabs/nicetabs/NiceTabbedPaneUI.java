/*
 * Replaces the painting delegate of a JTabbedPane: tabs are shown by a NiceTabContainer child
 * component added to the pane, not drawn by this class. installUI builds that container, gives
 * each existing tab a tab component, and registers a NiceTabPaneHandler, a transfer handler and a
 * global Ctrl+Tab key dispatcher. uninstallUI depends on the fields installUI sets, and removes
 * the listeners, the dispatcher and the container. Hit tests and tab bounds find the container
 * among the pane's children on every call. The move and close flags combine per-instance setters
 * with UIManager defaults, and main builds a demo frame.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class NiceTabbedPaneUI extends TabbedPaneUI {

  /**
   * String keys. In this file ACTION_TAB is read as a client property of the pane, while
   * TAB_BORDER_COLOR, CAN_MOVE_TABS and DEFAULT_TABS_CAN_CLOSE are read from UIManager.
   */
  public static final String SELECTED_TEXT_COLOR = "__nice_tabbed_pane_selected_text_color__";
  public static final String TEXT_COLOR = "__nice_tabbed_pane_text_color__";
  public static final String FONT = "__nice_tabbed_pane_font__";
  public static final String SELECTED_FONT= "__nice_tabbed_pane_selected_font__";
  public static final String DIRTY_FONT= "__nice_tabbed_pane_dirty_font__";
  public static final String HOVER_TAB_COLOR = "__nice_tabbed_pane_tab_hover_bg_color";
  public static final String SELECTED_TAB_COLOR = "__nice_tabbed_pane_selected_tab_color__";
  public static final String TAB_BG_COLOR = "__nice_tabbed_pane_tab_bg_color__";
  public static final String SELECTED_TAB_BG_COLOR = "__nice_tabbed_pane_selected_tab_bg_color__";
  public static final String HOVER_TAB_BG_COLOR = "__nice_tabbed_pane_hover_tab_bg_color__";
  public static final String TAB_BORDER_COLOR = "__nice_tabbed_pane_ui_border_color";
  public static final String ACTION_TAB = "__action_tab_component__";
  
  public static final String IS_ROOT_TAB = "__tab_pane_is_root__";
  public static final String CAN_MOVE_TABS = "__nice_tabbed_pane_can_move_tabs__";
  public static final String DEFAULT_TABS_CAN_CLOSE = "__nice_tabbed_pane_can_close_tabs__";
  public static final String DRAW_FIRST_TAB_LEFT = "__draw_first_tab_left__";
  public static final String FIRST_TAB_BORDER_COLOR = "__first_tab_border_color__";
  public static final String TAB_CONTAINER_BG_COLOR = "__tab_container_bg_color__";

  public static final String TAB_ORDER_CHANGED_PROPERTY = "__tab_order_changed_property__";
  
  /**
   * Both handlers are created in installUI and kept here so that uninstallUI can unregister
   * exactly the same instances.
   */
  private NiceTabPaneHandler handler;
  private KeyboardTabHandler tabHandler;
  
  /**
   * The effective values OR these flags with UIManager defaults, so a setter can turn a feature on
   * but cannot turn off a globally enabled one.
   */
  private boolean canMoveTabs = false;
  private boolean canTransferToWindow = false;
  private boolean isDefaultcloseable = false;
  
  public static ComponentUI createUI(JComponent c) {
    return new NiceTabbedPaneUI();
  }
  
  @Override
  public int tabForCoordinate(JTabbedPane pane, int x, int y) {
    // Gives -1 when no tab component contains the point, including when no container is installed.
    return pageForCoordinate(pane, x, y)
            .map(page -> page.tabPaneIndex())
            .orElse(-1);
  }

  /**
   * Converts the pane-relative point into each tab component's own coordinates and returns the
   * first page whose tab contains it. The result is empty when no container exists or no tab
   * matches.
   */
  Optional<NiceTabPage> pageForCoordinate(JTabbedPane pane, int x, int y) {
    Optional<NiceTabContainer> opCont = getTabContainer(pane);
    if (opCont.isPresent()) {
      NiceTabContainer tabContainer = opCont.get();
      List<NiceTabPage> tabComponents = tabContainer.getTabs();
      for (NiceTabPage page : tabComponents) {
        Point p = SwingUtilities.convertPoint(pane, x, y, page.tab());
        if (page.tab().contains(p)) {
          return Optional.of(page);
        }
      }
    }
    return Optional.empty();
  }
  
  @Override
  public Rectangle getTabBounds(JTabbedPane pane, int index) {
    Optional<NiceTabContainer> opCont = getTabContainer(pane);
    if (opCont.isPresent()) {
      NiceTabContainer tabContainer = opCont.get();
      // The index counts the container's children and is not range-checked. The method returns
      // null when no container is installed.
      return tabContainer.getComponent(index).getBounds();    
    }
    return null;
  }
  
  @Override
  public int getTabRunCount(JTabbedPane pane) {
    // All tabs sit in the single container, so there is always one run.
    return 1;
  }
  
  @Override
  public void installUI(JComponent c) {
    JTabbedPane pane = (JTabbedPane) c;
    pane.setLayout(new NiceTabsLayout());
    NiceTabContainer tabContainer;
    // The action tab is used only if the client property is already a DefaultActionTab at install
    // time. Later changes to that property are reported to the handler registered below.
    if (pane.getClientProperty(ACTION_TAB) != null && pane.getClientProperty(ACTION_TAB) instanceof DefaultActionTab) {
      tabContainer = new NiceTabContainer(pane, (DefaultActionTab)pane.getClientProperty(ACTION_TAB));
    } else {
      tabContainer = new NiceTabContainer(pane);
    }
    pane.add(tabContainer);
    pane.setBorder(new NiceTabbedBorder());
    // Tabs present at install time that have no tab component get a DefaultTabComponent built from
    // their title, tooltip and icon, so the container holds a component for every tab.
    // Closeability is taken from isDefaultCloseable at this moment.
    for (int i = 0; i < pane.getTabCount(); i++) {
      Component tabComponent = pane.getTabComponentAt(i);
      if (tabComponent == null) {
        tabComponent = new DefaultTabComponent(pane.getTitleAt(i), pane.getToolTipTextAt(i), pane.getIconAt(i), isDefaultCloseable(), false);
        pane.setTabComponentAt(i, tabComponent);
      }
      tabContainer.add(tabComponent);
    }
    // One handler instance serves both property names, ACTION_TAB and selection changes.
    pane.addPropertyChangeListener("indexForTabComponent", handler = new NiceTabPaneHandler(pane));
    pane.addPropertyChangeListener("indexForTitle", handler);
    pane.addPropertyChangeListener(ACTION_TAB, handler);
    pane.addChangeListener(handler);
    pane.setTransferHandler(new NiceTabTransferhandler());
    // The dispatcher is registered on the global focus manager, so it sees key events from every
    // window. shouldReact filters them down to this pane.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(tabHandler = new KeyboardTabHandler(pane));
  }
  
  @Override
  public void uninstallUI(JComponent c) {
    // Closes any open chooser window before the dispatcher stops receiving the Ctrl release that
    // would otherwise close it.
    tabHandler.dispose();
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(tabHandler);
    JTabbedPane pane = (JTabbedPane) c;
    pane.removePropertyChangeListener("indexForTabComponent", handler);
    pane.removePropertyChangeListener("indexForTitle", handler);
    pane.removePropertyChangeListener(ACTION_TAB, handler);
    pane.removeChangeListener(handler);
    getTabContainer(pane).ifPresent(tabContainer -> {
      pane.remove(tabContainer);
      tabContainer.dispose();
    });
  }
  
  @Override
  public void paint(Graphics g, JComponent c) {
    super.paint(g, c);
    // The border is painted here only when one is set and it is not an EmptyBorder. With
    // NiceTabbedBorder this draws the left, right and bottom edges over the children.
    if (c.getBorder() == null || c.getBorder() instanceof EmptyBorder) {}
    else {
      c.getBorder().paintBorder(c, g, 0, 0, c.getWidth(), c.getHeight());
    }
  }
  
 
  boolean canMoveTabs() {
    return canMoveTabs || UIManager.getBoolean(CAN_MOVE_TABS);
  }

  boolean canTransferToWindow() {
    return canTransferToWindow;
  }
  
  /**
   * Returns the position of the page whose content equals comp in the container's page list, which
   * is getTabs order and not the pane's own tab index. It returns -1 when the component is absent
   * or no container exists.
   */
  public static int getOrderFor(JTabbedPane pane, Component comp) {
    List<NiceTabPage> tabPages = getTabContainer(pane)
            .map(cont -> cont.getTabs())
            .orElse(null);
    
    if (tabPages != null) {
      for (int i = 0; i < tabPages.size(); i++) {
        NiceTabPage ntp = tabPages.get(i);
        if (ntp.content().equals(comp)) {
          return i;
        }
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * Returns the value just assigned; canMoveTabs still ORs it with the UIManager default.
   */
  public boolean setMoveTabs(boolean canMove) {
    return canMoveTabs = canMove;
  }
  
  public boolean setCanTransferToWindow(boolean transferToWindow) {
    return canTransferToWindow = transferToWindow;
  }
  
  public boolean isDefaultCloseable() {
    return isDefaultcloseable || UIManager.getBoolean(DEFAULT_TABS_CAN_CLOSE);
  }
  
  public boolean setDefaultCloseable(boolean defaultCloseable) {
    return isDefaultcloseable = defaultCloseable;
  }
  
  /**
   * Linear scan of direct children; the first NiceTabContainer found wins. It is static so the
   * static helpers can use it without a UI instance.
   */
  static Optional<NiceTabContainer> getTabContainer(JTabbedPane pane) {
    for (int i = 0; i < pane.getComponentCount(); i++) {
      Component c = pane.getComponent(i);
      if (c instanceof NiceTabContainer) {
        return Optional.of((NiceTabContainer)c);
      }
    }
    return Optional.empty();
  }
  
  /**
   * Ctrl+Tab switcher. state is true while a chooser window is open. The first Ctrl+Tab opens the
   * window, further Tab presses while Ctrl is held move the selection (Shift moves backwards), and
   * releasing Ctrl selects the chosen page. Returning true consumes the event.
   */
  private static class KeyboardTabHandler implements KeyEventDispatcher {
    
    private boolean state = false;
    private NiceTabChooserWindow window;
    private final JTabbedPane tabbedPane;
    
    public KeyboardTabHandler(JTabbedPane pane) {
      tabbedPane = pane;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
      // Only the press of Tab with Ctrl down starts or cycles a session; other keys fall through
      // to return false.
      if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_TAB && e.getID() == KeyEvent.KEY_PRESSED) {
        if (state) { // if we are already set up, cycle through it
          if (e.isShiftDown()) {
            window.previous();
          } else {
            window.next();
          }
          return true;
        } else {
          Component originator =  e.getComponent();
          List<NiceTabPage> pages = getPages();
          // The window opens only if there is at least one page, the event has a source component,
          // and this pane is the one that should handle it.
          if (!pages.isEmpty() && originator != null && shouldReact(tabbedPane, originator)) {
            // initial setup
            window = new NiceTabChooserWindow(pages, tabbedPane);
            window.setVisible(true);
            window.pack();
            window.setLocationRelativeTo(tabbedPane);
            window.requestFocus();
            state = true;
            // eat it
            return true;
          }
        }
      } else if (state && e.getKeyCode() == KeyEvent.VK_CONTROL && e.getID() == KeyEvent.KEY_RELEASED) {
        // Releasing Ctrl ends the session; clearing state lets the next Ctrl+Tab open a fresh
        // window. If nothing is selected, the pane's selection stays unchanged.
        state = false;
        NiceTabPage p = window.getSelected();
        window.dispose();
        window = null;
        if (p != null) {
          tabbedPane.setSelectedIndex(p.tabPaneIndex());
        }
        return true;
      }
      return false;
    }
    
    /**
     * Does nothing unless a chooser window is open.
     */
    private void dispose() {
      if (window != null) {
        window.dispose();
        window = null;
        state = false;
      }
    }
    
    /**
     * If the originator is inside this pane, it reacts only when no nested pane using
     * NiceTabbedPaneUI also contains the originator, so the innermost such pane handles the key.
     * Example: a field inside pane B, which sits inside pane A, makes A decline and B react.
     * Otherwise it reacts when the focused window contains this pane.
     */
    private boolean shouldReact(JTabbedPane tabbedPane, Component originator) {
      if (tabbedPane.isAncestorOf(originator)) {
        return !children(tabbedPane).anyMatch(component -> {
          boolean closerCandidate = (component instanceof JTabbedPane);
          closerCandidate = closerCandidate && (((JTabbedPane)component).getUI() instanceof NiceTabbedPaneUI);
          closerCandidate = closerCandidate && ((Container)component).isAncestorOf(originator);
          return closerCandidate;
        });
      } else {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow().isAncestorOf(tabbedPane);
      }
    }

    /**
     * Flattens all descendants depth-first, each container followed by its own subtree.
     */
    private Stream<Component> children(Container parent) {
      return Stream.of(parent.getComponents()).flatMap(comp -> {
        if (comp instanceof Container) {
          return Stream.concat(Stream.of(comp), children((Container)comp));
        }
        return Stream.of(comp);
      });
    }
    
    /**
     * An empty list when no container exists makes the caller skip opening the chooser.
     */
    private List<NiceTabPage> getPages() {
      return NiceTabbedPaneUI.getTabContainer(tabbedPane)
              .map(container -> container.getTabs())
              .orElse(new ArrayList<>());
    }
  }

  /**
   * Draws one-pixel left, right and bottom lines in the TAB_BORDER_COLOR default, or the scheme
   * colour when that is unset. There is no top line, matching the insets (0,1,1,1). It uses the
   * component's size rather than the passed bounds.
   */
  private static class NiceTabbedBorder implements Border {

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      Graphics2D g2 = (Graphics2D) g;
      Insets in = getBorderInsets(c);
      int w = c.getWidth();
      int h = c.getHeight();
      
      Color borderColor = UIManager.getColor(TAB_BORDER_COLOR) == null? UIColorScheme.PELRABEX_TAB_BORDER : UIManager.getColor(TAB_BORDER_COLOR);
      g2.setStroke(new BasicStroke(1.0f));
      g2.setPaint(borderColor);
      
      g2.drawLine(0, 0, 0, h -1);
      g2.drawLine(w - 1, 0, w - 1, h - 1);
      g2.drawLine(0, h - 1, w - 1, h - 1);
    }

    @Override
    public Insets getBorderInsets(Component c) {
      return new Insets(0, 1, 1, 1);
    }

    @Override
    public boolean isBorderOpaque() {
      return true;
    }
    
  }

  /**
   * Demo: enables moving and closing through UIManager defaults and adds seven labelled tabs with
   * custom tab components. Tabs 0 to 3 get 24-pixel icons and the rest 16-pixel icons.
   */
  public static void main(String[] args) throws Exception {
    UISwingUtils.initLAF(false);
    invoke(() -> {
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setLayout(new BorderLayout());
      JTabbedPane tabs = new JTabbedPane(SwingConstants.TOP);

      ImageIcon actionIcon = new ImageIcon(NiceTabbedPaneUI.class.getResource("/icons/small/mt_logo.png"));
      tabs.putClientProperty(ACTION_TAB, new DefaultActionTab("Wut", "waaat", actionIcon) {
        
        @Override
        public void actionPerformed() {

        }
      });

      tabs.addPropertyChangeListener(TAB_ORDER_CHANGED_PROPERTY, evt -> {
      });
      
      // These defaults are read at call time by canMoveTabs and isDefaultCloseable, so setting
      // them after the pane exists still takes effect.
      UIManager.getDefaults().put(CAN_MOVE_TABS, true);
      UIManager.getDefaults().put(DEFAULT_TABS_CAN_CLOSE, true);
      List<Component> comps = Arrays.asList(
              createTestPanel(0), createTestPanel(1), createTestPanel(2), createTestPanel(3),
              createTestPanel(4), createTestPanel(5), createTestPanel(6));
      int i = 0;
      for (Component c : comps) {
        tabs.insertTab("Test tab " + i, createIcon(i, i <= 3), c, "Tooltip " + i, i);
        tabs.setTabComponentAt(i, new DefaultTabComponent("def " + i, "foolflip " + i, tabs.getIconAt(i), true, i==3||i==5));
        i++;
      }
      
      tabs.setSelectedIndex(0);
      frame.add(tabs, BorderLayout.CENTER);
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
      return 0;
    });
  }

  private static Icon createIcon(int i, boolean big) {
    // Returns a square of one random solid colour, 24 or 16 pixels wide, wrapped in a HiDpiIcon.
    int size = big ? 24 : 16;
    BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = (Graphics2D) im.getGraphics();
    g2.setColor(new Color((float)Math.random(), (float)Math.random(), (float)Math.random()));
    g2.fillRect(0, 0, size, size);
    g2.dispose();
    
    return new HiDpiIcon(new Image[]{im});
  }

  private static Component createTestPanel(int number) {
    JLabel l = new JLabel(number + "", SwingConstants.CENTER);
    l.addMouseMotionListener(new MouseAdapter() {
      
      @Override
      public void mouseMoved(MouseEvent e) {
      }
      
      @Override
      public void mouseDragged(MouseEvent e) {
      }
      
    });
    l.setOpaque(true);
    // Only panel 0 is white; every other panel is cyan.
    if (number > 0) {
      l.setBackground(Color.CYAN);
    } else {
      l.setBackground(Color.WHITE);
    }
    l.setFont(Font.decode("Helvetica-bold-40"));
    return l;
  }

  /**
   * Runs the callable later on the event dispatch thread and discards its result. A checked
   * exception is rethrown there wrapped in a RuntimeException.
   */
  private static void invoke(Callable c) {
    SwingUtilities.invokeLater(() -> {
      try {
        c.call();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
  }

}
