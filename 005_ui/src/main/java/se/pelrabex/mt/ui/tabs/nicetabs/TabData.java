/*
 * Holds a tab being dragged between containers and is identified in transfers by TAB_FLAVOR.
 * TabDataBuilder fills it from the source container and rejects any null value when built.
 * targetContainer returns a copy that also names the drop target. Each construction derives the
 * mouse point relative to the exported tab from the stored screen point.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

class TabData {

  /**
   * Flavor whose representation class is TabData; a Transferable uses it to offer and look up this
   * object.
   */
  public static final DataFlavor TAB_FLAVOR = new DataFlavor(TabData.class, "Modeling Tool Tab");

  final NiceTabContainer sourceContainer;
  /**
   * Null in instances made by the builder; set only in copies made by targetContainer.
   */
  final NiceTabContainer targetContainer;
  final NiceTabPage exportedPage;

  final Point pressPoint;
  final String pageTitle;
  final String pageTooltip;
  final Icon pageIcon;

  final Point tabLocationOnDragStart;
  final Point relativeMousePoint;
  final Point absoluteMousePoint;
  
  /**
   * The relative point is computed from a copy of the screen point, so absoluteMousePoint keeps
   * the caller's object unchanged. It uses the tab's screen position at construction time: mouse
   * (500,300) with the tab at (450,280) gives (50,20).
   */
  private TabData(NiceTabContainer sourceContainer, NiceTabContainer targetContainer, NiceTabPage exportedPage, Point tabLocationOnDragStart, Point mousePositionOnScreen, Point pressPoint, String pageTitle, String pageTooltip, Icon pageIcon) {
    this.sourceContainer = sourceContainer;
    this.exportedPage = exportedPage;
    this.pressPoint = pressPoint;
    this.pageTitle = pageTitle;
    this.pageTooltip = pageTooltip;
    this.pageIcon = pageIcon;
    
    Point tmp = new Point(mousePositionOnScreen);
    SwingUtilities.convertPointFromScreen(tmp, exportedPage.tab());
    this.relativeMousePoint = tmp;
    this.absoluteMousePoint = mousePositionOnScreen;
    this.tabLocationOnDragStart = tabLocationOnDragStart;
    this.targetContainer = targetContainer;
  }

  private TabData(NiceTabContainer sourceContainer, NiceTabPage exportedPage, Point tabLocationOnDragStart, Point mousePositionOnScreen, Point pressPoint, String pageTitle, String pageTooltip, Icon pageIcon) {
    this(sourceContainer, null, exportedPage, tabLocationOnDragStart, mousePositionOnScreen, pressPoint, pageTitle, pageTooltip, pageIcon);
  }

  static TabDataBuilder createBuilder(NiceTabContainer tabContainer) {
    return new TabDataBuilder(tabContainer);
  }

  /**
   * Returns a new instance instead of mutating this one. The relative mouse point is recomputed
   * against the tab's current position, from the same stored screen point.
   */
  TabData targetContainer(NiceTabContainer tabContainer) {
    return new TabData(this.sourceContainer, tabContainer, this.exportedPage, this.tabLocationOnDragStart, this.absoluteMousePoint, this.pressPoint, this.pageTitle, this.pageTooltip, this.pageIcon);
  }
  
  /**
   * Every value is required; the target container cannot be set here and is added later through
   * targetContainer.
   */
  static class TabDataBuilder {
    
    private final NiceTabContainer sourceContainer;
    private NiceTabPage exportedPage;
    private Point pressPoint;
    private String pageTitle;
    private String pageTooltip;
    private Icon pageIcon;
    private Point tabLocationOnDragStart;
    private Point absoluteMousePoint;

    private TabDataBuilder(NiceTabContainer sourceContainer) {
      this.sourceContainer = sourceContainer;
    }

    public TabDataBuilder pageTitle(String pageTitle) {
      this.pageTitle = pageTitle;
      return this;
    }

    public TabDataBuilder pageTooltip(String pageTooltip) {
      this.pageTooltip = pageTooltip;
      return this;
    }

    public TabDataBuilder pageIcon(Icon pageIcon) {
      this.pageIcon = pageIcon;
      return this;
    }


    public TabDataBuilder exportedPage(NiceTabPage exportedPage) {
      this.exportedPage = exportedPage;
      return this;
    }

    public TabDataBuilder pressPoint(Point pressPoint) {
      this.pressPoint = pressPoint;
      return this;
    }

    public TabDataBuilder tabLocationOnDragStart(Point tabLocationOnDragStart) {
      this.tabLocationOnDragStart = tabLocationOnDragStart;
      return this;
    }

    public TabDataBuilder absoluteMousePoint(Point absoluteMousePoint) {
      this.absoluteMousePoint = absoluteMousePoint;
      return this;
    }

    /**
     * Checks in this order and throws NullPointerException at the first null value. An empty title
     * or tooltip passes, but a null one does not.
     */
    public TabData build() {
      Objects.requireNonNull(sourceContainer);
      Objects.requireNonNull(exportedPage);
      Objects.requireNonNull(tabLocationOnDragStart);
      Objects.requireNonNull(absoluteMousePoint);
      Objects.requireNonNull(pressPoint);

      Objects.requireNonNull(pageTitle);
      Objects.requireNonNull(pageTooltip);
      Objects.requireNonNull(pageIcon);
      
      return new TabData(sourceContainer, exportedPage, tabLocationOnDragStart, absoluteMousePoint, pressPoint, pageTitle, pageTooltip, pageIcon);
    }
    
  }
}
