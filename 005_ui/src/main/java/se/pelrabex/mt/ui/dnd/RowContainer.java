/*
 * A drag-and-drop row list built on Swing, where pressing a row's move area and dragging it
 * reorders the rows along one axis. Each added child is wrapped as a RowComponent and gets mouse
 * listeners on its move area. Drag positions are converted to container coordinates and passed to
 * RowInfo, which slides the other rows; meanwhile a shadowed image of the dragged row follows the
 * mouse on a temporary glass pane. When the release animations finish, the children are re-added
 * in the new order on the event thread and RowOrderListeners are told. A toolkit-wide listener,
 * active only while displayable, drives the hover highlighting.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Container component for holding ordered {@link RowComponent}s that can be
 * dragged (by the user) and dropped into any position. When dropping at
 * non-empty positions the components in between are shifted one step.
 * <p>
 * Components that are not {@link RowComponent}s are automatically wrapped in
 * a {@link RowComponent} when added.
 * <p>
 * NOTE: This container supports both a horizontal (columns) and vertical
 * (rows) layout. The default layout is vertical.
 *
 * @see RowComponent
 */
@SuppressWarnings("serial")
public class RowContainer extends JPanel {
    /**
     * Shared by the move area and the glass pane so the cursor stays the same while a drag leaves
     * the move area.
     */
    private static final int MOVING_CURSOR_TYPE = Cursor.MOVE_CURSOR;

    /**
     * Chooses the axis everything works on: y and height for vertical rows, x and width for
     * horizontal columns.
     */
    private final boolean verticalLayout;
    /**
     * Holds the laid-out row positions and the drop zones; refreshed after each layout and each
     * reorder.
     */
    private final RowInfo rowInfo;
    private final List<RowOrderListener> listeners;

    // null, when no component is hovering
    private RowComponent hovering;
    // true, when a component is being moved
    private boolean isMoving;
    // registered on the default Toolkit while this container is displayable
    private final AWTEventListener hoverHandler;

    /**
     * Vertical mode uses one growing column and rows of natural height separated by componentGap,
     * for example "[]4" for a gap of 4. Horizontal mode gives each column a fixed 200 pixel width
     * followed by the gap.
     */
    public RowContainer(int componentGap, boolean verticalLayout) {
        this.verticalLayout = verticalLayout;

        String layoutConstraints = "ins 0";
        String columnConstraints = "[grow, fill]";
        String rowConstraints = "[]" + componentGap;
        if (!verticalLayout) {
            columnConstraints = "[200!, fill]" + componentGap;
            rowConstraints = "[grow, fill, 24!]";
        } else {
            // flow components vertically
            layoutConstraints = layoutConstraints + ",flowy";
        }
        // Goes through super.setLayout because the overridden setLayout ignores every call.
        super.setLayout(new MigLayout(layoutConstraints, columnConstraints, rowConstraints));

        rowInfo = new RowInfo(componentGap, verticalLayout);
        listeners = new ArrayList<>();

        // The toolkit sends this listener mouse events from every component in the application, so
        // only moves and exits are passed on, and the handlers filter them by position.
        hoverHandler = (e) -> {
            if (e instanceof MouseEvent) {
                MouseEvent evt = (MouseEvent) e;
                if (evt.getID() == MouseEvent.MOUSE_MOVED) {
                    mouseMoved(evt);
                } else if (evt.getID() == MouseEvent.MOUSE_EXITED) {
                    mouseExited(evt);
                }
            }
        };

        setName("RowContainer");
    }

    /**
     * Defaults to a vertical layout.
     */
    public RowContainer(int componentGap) {
        this(componentGap, true);
    }

    public RowContainer(boolean verticalLayout) {
        this(4, verticalLayout);
    }

    /**
     * Defaults to a gap of 4 and a vertical layout.
     */
    public RowContainer() {
        this(4);
    }

    /**
     * Not allowed in order to not interfere with layout. If tried, nothing
     * will happen.
     */
    @Override
    public void setLayout(LayoutManager mgr) {
        // ignore
    }

    @Override
    public void doLayout() {
        // RowInfo reads each child's current bounds, so it must be refreshed after MigLayout has
        // placed them; otherwise hover lookups and drop zones would use stale positions.
        super.doLayout();
        rowInfo.setRows(getRowComponents());
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registered only while displayable and removed in removeNotify, so the toolkit does not
        // keep notifying a container that has left the window hierarchy.
        Toolkit.getDefaultToolkit().addAWTEventListener(hoverHandler, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(hoverHandler);
        super.removeNotify();
    }

    /**
     * Add listener that will be invoked when a {@link RowComponent} has been
     * dragged to a new position. This is invoked after the drop animations
     * have finished, and only if the order changed, and provides the index
     * the row was dragged from and the index it was dropped at.
     *
     * @param listener listener to add
     */
    public void addRowOrderListener(RowOrderListener listener) {
        listeners.add(listener);
    }

    public void removeRowOrderListener(RowOrderListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        synchronized (getTreeLock()) {
            // The requested index and constraints are ignored, so every row is appended at the end
            // and child order always matches RowInfo's index order.
            index = getRowComponents().size(); // up to last

            RowComponent rowComponent;
            if (comp instanceof RowComponent) {
                rowComponent = (RowComponent) comp;
            } else {
                // other components are automatically wrapped
                rowComponent = RowComponent.wrap(comp);
            }

            // Skipped for rows already set up, so the remove-and-re-add after a drop does not
            // stack a second set of drag listeners.
            initializeRow(rowComponent);
            if (verticalLayout) {
                super.addImpl(rowComponent, "", -1);
            } else {
                super.addImpl(rowComponent, "", -1);
            }
        }
    }

    // adds the drag handling to the row's move area, only once per row
    private void initializeRow(RowComponent rowComponent) {
        // The flag is set only at the end, after the listeners are attached to the move area.
        if (rowComponent.isInitialized()) {
            return;
        }

        RowMoveArea moveArea = rowComponent.getRowMoveArea();
        moveArea.setCursor(Cursor.getPredefinedCursor(MOVING_CURSOR_TYPE));

        MouseAdapter listener = new MouseAdapter() {
            // This label shows the rendered image of the row and is the only thing visible while
            // it is dragged.
            private final JLabel ghostComponent = new JLabel(); // glass pane
            // floating component
            private final JPanel glassPane = new JPanel(); // glass pane
            private final int shadowSize = 10;
            private Cursor previousCursor;
            private Component oldGlassPane; // glass pane
            private Point pressedAt; // glass pane

            // Records the drag start in container coordinates for RowInfo, and builds the ghost
            // image from the move-area-local point that later drag offsets are measured against.
            @Override
            public void mousePressed(MouseEvent e) {
                isMoving = true;
                rowInfo.startDrag(getPoint(e));
                setupGlassPane(e.getPoint());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Hides the real row so that only the ghost on the glass pane is seen while
                // RowInfo slides the other rows.
                rowComponent.setVisible(false); // hide dragged component
                rowInfo.dragging(getPoint(e));
                moveOnGlassPane(e.getPoint());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The drop index comes from the zone under the release point, and the tracker
                // completes when every slide animation has ended.
                RowInfo.StopInfo stopInfo = rowInfo.dragStopped(getPoint(e));
                // Runs whether the animations finish normally or with an error, and runs on the
                // event thread because invokeLater serves as the executor.
                stopInfo.animationTracker.handleAsync((val, ex) -> {
                    isMoving = false;
                    rowComponent.setVisible(true); // show dragged component
                    releaseGlassPane();

                    List<RowComponent> rowComponents = getRowComponents();
                    // The rows are re-added in the new order through addImpl, which appends them
                    // one by one. Dragging index 0 to index 2 turns a, b, c, d into b, c, a, d.
                    removeAll();

                    int dragIndex = stopInfo.dragIndex;
                    int dropIndex = stopInfo.dropIndex;
                    RowComponent moved = rowComponents.get(dragIndex);
                    rowComponents.remove(dragIndex);
                    rowComponents.add(dropIndex, moved);
                    rowComponents.forEach(row -> add(row));
                    // These bounds are from before the revalidate below; the layout pass that
                    // follows calls setRows again with the final positions.
                    rowInfo.setRows(getRowComponents());

                    revalidate();
                    fireRowOrderChanged(dragIndex, dropIndex);

                    return val;
                }, SwingUtilities::invokeLater);
            }

            private void setupGlassPane(Point point) {
                // Without a root pane the ghost is still built but is not placed on any glass
                // pane.
                JRootPane root = SwingUtilities.getRootPane(RowContainer.this);
                if (root != null) {
                    oldGlassPane = root.getGlassPane();

                    // Unless we make the glass pane transparent, it will show up
                    // when the drag begins
                    glassPane.setOpaque(false);
                    glassPane.setLayout(null);

                    root.setGlassPane(glassPane);
                    root.revalidate();
                }

                // The image of the component and the drop shadow
                BufferedImage componentImg = new BufferedImage(rowComponent.getWidth(), rowComponent.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D imgG2 = componentImg.createGraphics();
                rowComponent.setOpaque(false);
                rowComponent.setOnlyWrappedVisible(true);
                rowComponent.paint(imgG2);
                rowComponent.setOpaque(true);
                rowComponent.setOnlyWrappedVisible(false);
                imgG2.dispose();
                // A second image of the whole row without its action buttons is what the user sees
                // moving.
                BufferedImage shadow = ShadowUtil.createDropShadow(componentImg, shadowSize);

                // An image of the component without its actions
                componentImg = new BufferedImage(rowComponent.getWidth(), rowComponent.getHeight(), BufferedImage.TYPE_INT_ARGB);
                imgG2 = componentImg.createGraphics();
                rowComponent.setOpaque(false);
                rowComponent.setActionsVisible(false);
                rowComponent.paint(imgG2);
                rowComponent.setOpaque(true);
                rowComponent.setActionsVisible(true);
                imgG2.dispose();

                // The complete floating component image
                BufferedImage result = new BufferedImage(shadow.getWidth() + shadowSize, shadow.getHeight() + shadowSize, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = result.createGraphics();
                g2.setComposite(AlphaComposite.SrcOver.derive(0.3f));
                g2.drawImage(shadow, -shadowSize, -shadowSize, null);
                g2.setComposite(AlphaComposite.SrcOver);
                g2.drawImage(componentImg, shadowSize, shadowSize, null);
                g2.dispose();

                // The component used to represent the original component
                ghostComponent.setIcon(new ImageIcon(result));
                ghostComponent.setSize(new Dimension(result.getWidth(), result.getHeight()));

                // The show time
                glassPane.add(ghostComponent);

                pressedAt = point; // where to move glass pane part from
                previousCursor = getCursor();
                glassPane.setCursor(Cursor.getPredefinedCursor(MOVING_CURSOR_TYPE));

                repaint();
            }

            // Keeps the ghost on the layout axis: in vertical mode x stays fixed and y follows the
            // drag. Pressed at y 5 and dragged to y 45 with shadowSize 10, it sits at 45 - 5 - 10
            // = 30 in move area coordinates. The minus shadowSize offsets the margin drawn before
            // the row image.
            private void moveOnGlassPane(Point p) {
                Point gpPoint;
                if (verticalLayout) {
                    gpPoint = new Point(-shadowSize, p.y - pressedAt.y - shadowSize);
                } else {
                    gpPoint = new Point(p.x - pressedAt.x - shadowSize, -shadowSize);
                }
                ghostComponent.setLocation(SwingUtilities.convertPoint(moveArea, gpPoint, glassPane));
                glassPane.setVisible(true);
                repaint();
            }

            // Puts the root pane's earlier glass pane back and gives the drag glass pane the
            // cursor recorded at press time.
            private void releaseGlassPane() {
                glassPane.setVisible(false);

                // Reset glass pane
                JRootPane root = SwingUtilities.getRootPane(RowContainer.this);
                if (root != null) {
                    root.setGlassPane(oldGlassPane);
                }
                glassPane.setCursor(previousCursor);

                repaint();
            }

            // Drag events arrive in move area coordinates, but RowInfo's zones are measured in
            // this container's coordinates.
            private Point getPoint(MouseEvent e) {
                Point point = e.getPoint();
                return SwingUtilities.convertPoint(e.getComponent(), point, RowContainer.this);
            }
        };

        moveArea.addMouseListener(listener);
        moveArea.addMouseMotionListener(listener);

        rowComponent.setInitialized(true);
    }

    // to be called whenever a row is moved and the move ends at another index
    // than from where it started
    protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
        // Drops back at the starting index give no notification.
        if (dragIndex != dropIndex) {
            listeners.forEach(listener -> {
                listener.rowOrderChanged(dragIndex, dropIndex);
            });
        }
    }

    private List<RowComponent> getRowComponents() {
        // Every child is cast, which holds because addImpl wraps each added component in a
        // RowComponent.
        return Arrays.stream(getComponents()).map(comp -> (RowComponent) comp).collect(Collectors.toList());
    }

    /**
     * While a drag is running the hover state is frozen. Otherwise the current hover target is
     * kept while the pointer stays inside it; when the pointer leaves, its flag is cleared and the
     * row under the axis coordinate is looked up, which gives null in a gap between rows.
     */
    private void mouseMoved(MouseEvent event) {
        Component source = event.getComponent();
        if (source == null) {
            // component was removed and is not referable
            return;
        }
        Point point = SwingUtilities.convertPoint(source, event.getPoint(), this);
        // Events from anywhere in the application reach this method, so points outside this
        // container are dropped first.
        if (!contains(point)) {
            return;
        }
        if (!isMoving) {
            if (hovering != null) {
                Point local = SwingUtilities.convertPoint(this, point, hovering);
                if (!hovering.contains(local)) {
                    hovering.setHovering(false);
                    // if hover component is found below, set hovering to true
                    int value = verticalLayout ? point.y : point.x;
                    hovering = rowInfo.getComponentAt(value);
                }
            } else {
                int value = verticalLayout ? point.y : point.x;
                hovering = rowInfo.getComponentAt(value);
            }

            if (hovering != null) {
                // component is identified
                if (SwingUtilities.isDescendingFrom(this, source)
                        || SwingUtilities.isDescendingFrom(source, this)) {
                    hovering.setHovering(true);
                }
            }
        }
    }

    /**
     * The hovering reference is kept here, so the next move inside rechecks it against the
     * pointer.
     */
    private void mouseExited(MouseEvent event) {
        Component source = event.getComponent();
        if (source == null) {
            // component was removed and is not referable
            return;
        }
        event = SwingUtilities.convertMouseEvent(source, event, this);
        // Exit events from children inside the container arrive here too; only an exit point
        // outside this container clears the highlight.
        if (!contains(event.getPoint())) {
            if (hovering != null) {
                if (!isMoving) {
                    hovering.setHovering(false);
                }
            }
        }
    }

    /**
     * Demo with six rows in horizontal layout, including one plain label that is wrapped
     * automatically.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);

        JFrame frame = new JFrame("Test");
        frame.setLayout(new BorderLayout());

        RowContainer container = new RowContainer(false);
        RowComponent a = RowComponent.wrap(
                new JLabel("Hello"),
                List.of(
                        RowAction.createRowAction(cancel(), () -> {
                            System.out.println("CANCELED");
                        }),
                        RowAction.createRowAction(logo(), () -> {
                            System.out.println("LOGO PRESSED");
                        })));
        RowComponent b = RowComponent.wrap(
                new JTextField("This is text"));
        RowComponent c = RowComponent.wrap(
                new JButton("Don't add buttons, add actions"),
                List.of(
                        RowAction.createRowAction(cancel(), () -> {
                            System.out.println("REMOVED");
                        })));
        RowComponent d = RowComponent.wrap(
                new JTable(new DefaultTableModel(3, 4)),
                List.of(
                        RowAction.createRowAction(cancel(), RowContainer::showPopup, "Click to choose"), // cancel() is dummy icon
                        RowAction.createRowAction(logo(), () -> {
                            System.out.println("LOGO PRESSED");
                        })));
        JLabel e = new JLabel("Auto-wrapped");
        JPanel small = new JPanel();
        small.setBackground(UIColorScheme.PELRABEX_BLUE_LIGHT);
        small.setPreferredSize(new Dimension(10, 10));
        small.setMaximumSize(new Dimension(10, 10));
        small.setMinimumSize(new Dimension(10, 10));
        RowComponent f = RowComponent.wrap(
                small,
                List.of(
                        RowAction.createRowAction(cancel(), () -> {
                            System.out.println("REMOVED");
                        })));

        a.setName("a");
        b.setName("b");
        c.setName("c");
        d.setName("d");
        e.setName("e");
        f.setName("f");

        container.add(a);
        container.add(b);
        // The index 34 here and the "cell 0 0" constraint below have no effect, so rows are shown
        // in call order: a, b, d, c, e, f.
        container.add(d, null, 34);
        container.add(c, "cell 0 0");
        container.add(e);
        container.add(f);

        frame.add(container, BorderLayout.CENTER);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    private static URL logo() {
        return RowContainer.class.getResource("/icons/small/mt_logo@2x.png");
    }

    private static URL cancel() {
        return RowContainer.class.getResource("/icons/tiny/cancel.png");
    }

    /**
     * Action handler for the demo table row: opens a popup at the click point with a button that
     * ends the program.
     */
    private static void showPopup(Point p, JComponent invoker) {
        UIPopup popup = new UIPopup() {
            @Override
            protected void onConfirm() {
                System.out.println("CONFIRMED");
            }

            @Override
            protected void onCancel() {
                System.out.println("CANCELED");
            }

            @Override
            protected void onHide() {
                System.out.println("HIDDEN");
            }
        };
        popup.add(new JButton(new AbstractAction("Close application") {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        }));
        popup.show(invoker, p.x, p.y);
    }
}
