package se.pelrabex.mt.ui.dnd;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Contains information about the locations of all the rows in the parent
 * component. This works for both horizontal and vertical layouts.
 * <p>
 * The logic for handling drag and drop operations are implemented
 * here.
 */
class RowInfo {
    /**
     * rowLocations is a snapshot taken by setRows and serves hover lookup. dropZones is rebuilt at
     * each drag start and updated while rows slide. Positions are along the layout axis, so "y"
     * and "h" mean x and width in a horizontal layout.
     */
    private final List<RowLocation> rowLocations;
    private final List<RowComponent> rows;
    private final List<DropZone> dropZones;
    private final int componentGap;
    private final boolean verticalLayout;

    // for dragging
    private RowComponent dragging;
    private int startedDragIndex;
    private CompletableFuture<Void> animationTracker;

    // the point at which the drag component is considered being dropped
    // over the component at the current drop zone
    boolean committed;
    int commitAbove;
    int commitBelow;

    RowInfo(int componentGap, boolean verticalLayout) {
        this.rowLocations = new ArrayList<>();
        this.rows = new ArrayList<>();
        this.dropZones = new ArrayList<>();
        this.componentGap = componentGap;
        this.verticalLayout = verticalLayout;
    }

    // to be called whenever some component is being added or if the parent
    // is being resized (or anything else triggering a doLayout())
    public void setRows(List<RowComponent> components) {
        rowLocations.clear();
        rows.clear();
        for (RowComponent comp : components) {
            if (verticalLayout) {
                rowLocations.add(new RowLocation(comp.getY(), comp.getHeight()));
            } else {
                rowLocations.add(new RowLocation(comp.getX(), comp.getWidth()));
            }
        }
        rows.addAll(components);
    }

    public List<DropZone> getDropZones() {
        return dropZones;
    }

    /**
     * Reads the live position, unlike rowLocations, so it reflects any slide in progress.
     */
    private int getY(int index) {
        if (verticalLayout) {
            return rows.get(index).getY();
        } else {
            return rows.get(index).getX();
        }
    }

    private int getHeight(int index) {
        if (verticalLayout) {
            return rows.get(index).getHeight();
        } else {
            return rows.get(index).getWidth();
        }
    }

    public void startDrag(Point point) {
        // Returns before zoneAt, which throws on an empty zone list.
        if (rows.isEmpty()) {
            // components are removed or resized before or during a drag,
            // those actions should be blocked
            return;
        }

        // Extreme values ensure no commit happens before the first slide sets real thresholds.
        commitAbove = Integer.MIN_VALUE;
        commitBelow = Integer.MAX_VALUE;

        // set up drop zones
        dropZones.clear();
        // Each zone extends half the gap on both sides, so neighbouring zones meet in the middle
        // of the gap. For example, with a gap of 4, a row at 10 with height 20 gets the zone [8,
        // 32), and the next row at 34 starts its zone at 32.
        int halfGap = componentGap / 2;
        for (int i = 0; i < rows.size(); i++) {
            int y = getY(i);
            int h = getHeight(i);
            int start = y - halfGap;
            int end = y + h + componentGap - halfGap;
            DropZone dz = new DropZone(i, start, end, y, h, rows.get(i));
            dropZones.add(dz);
        }

        // locate which component is being dragged
        DropZone dragZone = zoneAt(point);
        dragging = dragZone.component;
        startedDragIndex = dragZone.index;
        committed = true;
    }

    public void dragging(Point point) {
        DropZone drop = zoneAt(point);
        if (drop == null) {
            // components are removed or resized before or during a drag,
            // those actions should be blocked
            return;
        }

        if (dragging == null) {
            // components are removed or resized before or during a drag,
            // those actions should be blocked
            return;
        }

        // Only one slide runs between commits. It starts when the pointer is over another row's
        // zone.
        if (dragging != drop.component) {
            if (committed) {
                List<CompletableFuture<Void>> animations = new ArrayList<>();
                // slide drop components up/down
                DropZone drag = getDropZone(dragging);
                committed = false;

                // A negative value means the drop zone lies after the drag zone.
                int direction = drag.index - drop.index;
                if (direction < 0) { // dragging down
                    DropZone nextAfterDrag = dropZones.get(drag.index + 1);
                    // Negative, and equal to the dragged row's extent plus the gap. For example, a
                    // row at 0 with height 20, a gap of 4 and the next row at 24 give -24.
                    int translate = drag.y - nextAfterDrag.y;

                    // remember details before the math is overwritten as part
                    // of sliding the in between components
                    int dropY = drop.y + (drop.h - drag.h); // y plus the part after what will fit the dragging component
                    int dropH = drag.h;

                    // slide others up
                    for (int i = drag.index; i < drop.index; i++) {
                        DropZone current = dropZones.get(i);
                        DropZone next = dropZones.get(i + 1);

                        current.component = next.component;
                        current.h = next.h;
                        current.y = next.y + translate;

                        animations.add(current.component.setPos(current.y, verticalLayout));
                    }

                    // drop where drag was
                    drop.component = dragging;
                    drop.y = dropY;
                    drop.h = dropH;
                    animations.add(drop.component.setPos(drop.y, verticalLayout));

                    // to check where to commit the changes
                    commitBelow = drop.end + translate - 1;
                    commitAbove = drop.start + translate;
                } else { // dragging up
                    DropZone nextBeforeDrag = dropZones.get(drag.index - 1);
                    // Positive, and equal to the dragged row's extent plus the gap. For example, a
                    // previous row at 0 with height 20 and the drag at 24 with height 30 give 34,
                    // so the previous row moves to 34 = 0 + 30 + 4.
                    int translate = drag.y + drag.h - (nextBeforeDrag.y + nextBeforeDrag.h);

                    // remember details before the math is overwritten
                    int dropY = drop.y;
                    int dropH = drag.h;

                    // slide others down
                    for (int i = drag.index; i > drop.index; i--) {
                        DropZone current = dropZones.get(i);
                        DropZone previous = dropZones.get(i - 1);

                        current.component = previous.component;
                        current.h = previous.h;
                        current.y = previous.y + translate;

                        animations.add(current.component.setPos(current.y, verticalLayout));
                    }

                    // drop where drag was
                    drop.component = dragging;
                    drop.y = dropY;
                    drop.h = dropH;
                    animations.add(drop.component.setPos(drop.y, verticalLayout));

                    // to check where to commit the changes
                    commitBelow = drop.end + translate - 1;
                    commitAbove = drop.start + translate;
                }

                // Replaced on every slide, so it covers only the most recent slide's animations.
                animationTracker = CompletableFuture.allOf(animations.toArray(new CompletableFuture[0]));
            }
        }

        // commit changes
        int value = verticalLayout ? point.y : point.x;
        if (value >= commitBelow) {
            commit();
        } else if (value <= commitAbove) {
            commit();
        }
    }

    static class StopInfo {
        final int dragIndex;
        final int dropIndex;
        final CompletableFuture<Void> animationTracker;

        public StopInfo(int dragIndex, int dropIndex, CompletableFuture<Void> animationTracker) {
            this.dragIndex = dragIndex;
            this.dropIndex = dropIndex;
            this.animationTracker = animationTracker;
        }
    }

    /**
     * dropIndex is the fixed index of the zone under the pointer at release.
     */
    public StopInfo dragStopped(Point point) {
        int dragIndex = startedDragIndex;
        int dropIndex = zoneAt(point).index;
        CompletableFuture<Void> animationTracker = this.animationTracker;
        // Null only before the first slide on this instance. Afterwards it holds the last slide's
        // future, which may already be complete.
        if (animationTracker == null) {
            animationTracker = CompletableFuture.completedFuture(null);
        }

        return new StopInfo(dragIndex, dropIndex, animationTracker);
    }

    private DropZone getDropZone(RowComponent dragging) {
        for (DropZone dz : dropZones) {
            // Compared by identity.
            if (dz.component == dragging) {
                return dz;
            }
        }

        throw new IllegalStateException(
                "Could not find the drop zone for the given RowComponent, " +
                        "the drop zones must be setup wrong:\n" + dropZones);
    }

    /**
     * Rebuilds zone bounds from the slid positions using the same half-gap rule as startDrag,
     * which re-enables sliding.
     */
    private void commit() {
        int halfGap = componentGap / 2;
        for (DropZone dz : dropZones) {
            int y = dz.y;
            int h = dz.h;

            dz.start = y - halfGap;
            dz.end = y + h + componentGap - halfGap;
        }
        committed = true;
    }

    // get the zone at a position
    private DropZone zoneAt(Point point) {
        if (dropZones.isEmpty()) {
            throw new IllegalStateException("There are no zones in empty row info");
        }

        int value = verticalLayout ? point.y : point.x;
        // Points before the first zone or past the last one are clamped to that end zone.
        if (value < dropZones.get(0).start) {
            return dropZones.get(0);
        }

        for (DropZone dropZone : dropZones) {
            if (value >= dropZone.start && value < dropZone.end) {
                return dropZone;
            }
        }

        if (value >= dropZones.get(dropZones.size() - 1).end) {
            return dropZones.get(dropZones.size() - 1);
        }

        throw new IllegalStateException(
                "The given point's value is not less than the first zone's " +
                        "start, not inside any zone and not greater than the " +
                        "last zone's end, and the zones are not empty. " +
                        "The zones must be setup wrong:\n" + dropZones);
    }


    /**
     * index is fixed at creation. component, y and h change as rows slide, while start and end
     * change only in startDrag and commit.
     */
    static class DropZone {
        private int y;
        private int h;
        private final int index;
        private RowComponent component;

        int start;
        int end;

        public DropZone(int index, int start, int end, int y, int h, RowComponent component) {
            this.index = index;
            this.start = start;
            this.end = end;
            this.y = y;
            this.h = h;
            this.component = component;
        }

        @Override
        public String toString() {
            return "DropZone{index=" + index + ", comp=" + component.getName() + ", start=" + start + ", end=" + end + ", y=" + y + "}";
        }
    }

    // can return null if 'yPos' is inside a container gap
    public RowComponent getComponentAt(int yPos) {
        int rowPos = getRowIndexAt(yPos);
        if (rowPos != -1) {
            return rows.get(rowPos);
        }
        return null;
    }

    // can return -1 if 'yPos' is inside a container gap
    private int getRowIndexAt(int yPos) {
        for (int i = 0; i < rowLocations.size(); i++) {
            RowLocation current = rowLocations.get(i);
            // Half-open range: a position equal to y + height belongs to the next row or to a gap.
            if (yPos >= current.y && yPos < current.y + current.height) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(RowComponent rowComponent) {
        return rows.indexOf(rowComponent);
    }

    /**
     * RowLocation represents the position and size of a
     * {@link RowComponent}. If the component not exists,
     * there is no row location.
     */
    private static class RowLocation {
        final int y;
        final int height;

        public RowLocation(int y, int height) {
            this.y = y;
            this.height = height;
        }

        @Override
        public String toString() {
            return "[" + y + ", " + height + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RowLocation location = (RowLocation) o;

            if (y != location.y) {
                return false;
            }
            return height == location.height;
        }

        @Override
        public int hashCode() {
            return Objects.hash(y, height);
        }
    }
}
