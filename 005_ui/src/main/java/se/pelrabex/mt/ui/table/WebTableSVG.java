/*
 * Renders a WebTableModel as an SVG string: a striped grid of row titles, slanted column titles
 * and icon-filled cells, with optional row and column group colors. layoutInfo measures everything
 * first. toSVG then paints rows, columns and data in that order, so column tints, separators and
 * cell icons lie above the row stripes in document order. Drawing goes through a small canvas-like
 * SVG builder whose G keeps a stack of Context objects. save pushes a copy of the current fill,
 * stroke, alpha, transform, clip and font, restore pops it, and every element appended takes its
 * attributes from the top Context at the time of the call. Icon images are written once into the
 * defs section and then referenced by use elements.
 */
package se.pelrabex.mt.ui.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no instance state; both public entry points recompute the layout from the model on each
 * call.
 */
public class WebTableSVG {

    /**
     * Caps on header size in pixels; the measuring loops stop once a cap is reached.
     */
    private static final double MAX_COL_HEADER_HEIGHT = 200.0;
    private static final double MAX_ROW_HEADER_WIDTH = 400.0;
    /**
     * Fixed height of every row, and also the starting minimum width of every data column.
     */
    private static final int DEFAULT_CELL_HEIGHT = 32;
    /**
     * Width of the colored group marker along the inner edge of the row header and along the
     * bottom of the column header.
     */
    private static final int GROUP_DECORATION_STRIPE = 6;

    private static final Color WHITE = Color.WHITE;
    /**
     * Even rows are filled with GRAY and odd rows with WHITE; DARK_GRAY is the grid line color.
     */
    private static final Color GRAY = new Color(230, 230, 230);
    private static final Color DARK_GRAY = new Color(190, 190, 190);
    private static final Color BLACK = Color.BLACK;

    /**
     * Layout is computed before the builder is created because the root element needs its final
     * width and height. The first save is never restored; it only gives all painting a base
     * context with the font, line width and half-pixel offset.
     */
    public static String toSVG(WebTableModel model, WebTableRenderer renderer) {
        Map<String, int[]> layoutInfo = layoutInfo(model, renderer);
        int[] colWidths = layoutInfo.get("colWidths");
        int[] xs = layoutInfo.get("xs");
        int dataWidth = layoutInfo.get("dataWidth")[0];
        int dataHeight = layoutInfo.get("dataHeight")[0];
        int fullWidth = layoutInfo.get("fullWidth")[0];
        int fullHeight = layoutInfo.get("fullHeight")[0];
        int rowHeaderWidth = layoutInfo.get("rowHeaderWidth")[0];
        int colHeaderHeight = layoutInfo.get("colHeaderHeight")[0];

        SVG svg = SVG.start(fullWidth, fullHeight);
        svg = svg.save();
        svg = svg.font("Trebuchet MS, Arial, sans-serif", "bold", 14);
        svg = svg.lineWidth(1);
        // Shifting by half a pixel puts 1px strokes drawn at integer coordinates on a single pixel
        // row instead of blending them across two.
        svg = svg.translate(0.5, 0.5);
        // Rows go first so their alternating backgrounds lie beneath the column tints and icons
        // appended afterwards.
        svg = paintRows(svg, model, renderer, rowHeaderWidth, colHeaderHeight, dataWidth, dataHeight);
        svg = paintColumns(svg, model, renderer, xs, colWidths, rowHeaderWidth, colHeaderHeight, dataWidth, dataHeight);
        svg = paintData(svg, model, renderer, xs, colWidths, rowHeaderWidth, colHeaderHeight, dataWidth, dataHeight);
        return svg.toString();
    }

    /**
     * Returns several results in one map of int arrays; single values are stored as one-element
     * arrays and read back with [0].
     */
    private static Map<String, int[]> layoutInfo(WebTableModel model, WebTableRenderer renderer) {
        //Column widths and positions, and the full width and height of the table
        int iconSize = 16;
        int iconGap = 4;
        int padding = 4;
        int[] colWidths = new int[model.getColumnCount()];
        int[] xs = new int[model.getColumnCount()];

        int dataHeight = 0;
        for (int row = 0; row < model.getRowCount(); row++) {
            for (int col = 0; col < model.getColumnCount(); col++) {
                int colSize = model.getValuesAt(row, col).size();
                // Width needed for n icons of 16px with 4px gaps and 4px padding on each side,
                // e.g. 3 icons give 48 + 8 + 8 = 64.
                int colWidth = (colSize * iconSize) + (colSize - 1) * iconGap + 2 * padding;
                // An untouched column starts at DEFAULT_CELL_HEIGHT, so a column with any rows is
                // never narrower than 32; one icon needs only 24 and an empty cell yields 4, both
                // below that floor.
                colWidths[col] = colWidths[col] == 0 ? DEFAULT_CELL_HEIGHT : colWidths[col];
                colWidths[col] = colWidth > colWidths[col] ? colWidth : colWidths[col];
            }
            dataHeight += DEFAULT_CELL_HEIGHT;
        }

        // xs holds each column's left edge as the running sum of earlier widths, e.g. widths 32,
        // 64, 32 give 0, 32, 96 and a data width of 128.
        for (int col = 0; col < model.getColumnCount(); col++) {
            if (col == 0) {
                xs[col] = 0;
            } else {
                xs[col] = xs[col - 1] + colWidths[col - 1];
            }
        }

        int dataWidth = IntStream.of(colWidths).reduce(0, (old, cur) -> old + cur);
        int rowHeaderWidth = rowHeaderWidth(model, renderer);
        int colHeaderHeight = columnHeaderHeight(model, renderer);

        // The column header is sheared 45 degrees to the right, so its top edge reaches
        // colHeaderHeight pixels past the data; that overhang is added to the width.
        int fullWidth = dataWidth + rowHeaderWidth + colHeaderHeight;
        int fullHeight = dataHeight + colHeaderHeight;

        Map<String, int[]> result = new HashMap<>();
        result.put("colWidths", colWidths);
        result.put("xs", xs);
        result.put("dataWidth", new int[]{dataWidth});
        result.put("dataHeight", new int[]{dataHeight});
        result.put("fullWidth", new int[]{fullWidth});
        result.put("fullHeight", new int[]{fullHeight});
        result.put("rowHeaderWidth", new int[]{rowHeaderWidth});
        result.put("colHeaderHeight", new int[]{colHeaderHeight});
        return result;
    }

    /**
     * Gives callers the final pixel size without building the SVG; it runs the same layout as
     * toSVG, so the numbers match the rendered root element.
     */
    public static Map<String, Integer> calculateDimensions(WebTableModel model, WebTableRenderer renderer) {
        Map<String, Integer> result = new HashMap<>();
        Map<String, int[]> all = layoutInfo(model, renderer);
        result.put("width", all.get("fullWidth")[0]);
        result.put("height", all.get("fullHeight")[0]);
        return result;
    }

    /**
     * Paints the row stripes, the row group colors and then the row icons and titles; matrixWidth
     * and matrixHeight are the data area size from layoutInfo.
     */
    private static SVG paintRows(SVG svg, WebTableModel model, WebTableRenderer renderer, int rowHeaderWidth, int colHeaderHeight, int matrixWidth, int matrixHeight) {
        // Same total width as layoutInfo uses, so the stripes also run under the column header
        // overhang.
        int fullWidth = matrixWidth + rowHeaderWidth + colHeaderHeight;
        svg = svg.save();
        for (int row = 0; row < model.getRowCount(); row++) {
            Optional<String> groupColor = model.getRowGroupColor(row);
            svg = svg.fillStyle(row % 2 == 1 ? WHITE : GRAY);
            svg = svg.strokeStyle(DARK_GRAY);
            svg = svg.fillRect(0.5, colHeaderHeight + row * DEFAULT_CELL_HEIGHT, fullWidth, (double) DEFAULT_CELL_HEIGHT);
            svg = svg.strokeLine(0.5, colHeaderHeight + row * DEFAULT_CELL_HEIGHT, fullWidth, colHeaderHeight + (row * DEFAULT_CELL_HEIGHT));

            // A group row gets its whole header cell filled with the group color, while a member
            // row (color present but not a group) gets only a stripe of GROUP_DECORATION_STRIPE
            // pixels at the header's inner edge plus a dividing line.
            if (groupColor.isPresent() && model.isRowGroup(row)) {
                svg.fillStyle(hexToColor(groupColor.get()));
                svg.fillRect(0.5, 0.5 + colHeaderHeight + row * DEFAULT_CELL_HEIGHT, rowHeaderWidth, (double) DEFAULT_CELL_HEIGHT + 0.5);
            }

            if (groupColor.isPresent() && !model.isRowGroup(row)) {
                svg.fillStyle(hexToColor(groupColor.get()));
                svg.fillRect(rowHeaderWidth - GROUP_DECORATION_STRIPE, colHeaderHeight + row * DEFAULT_CELL_HEIGHT - 0.5, GROUP_DECORATION_STRIPE, DEFAULT_CELL_HEIGHT);
                svg.strokeLine(rowHeaderWidth - GROUP_DECORATION_STRIPE, colHeaderHeight + row * DEFAULT_CELL_HEIGHT - 0.5, rowHeaderWidth - GROUP_DECORATION_STRIPE, colHeaderHeight + (row * DEFAULT_CELL_HEIGHT + DEFAULT_CELL_HEIGHT));
            }
        }
        // The clip stops where the group stripe begins, so long titles are cut before they reach
        // the stripe or the data; it belongs to the context saved at the top of this method and
        // ends with its restore.
        svg = svg.clip(0.0, 0.0, rowHeaderWidth - GROUP_DECORATION_STRIPE, matrixHeight + colHeaderHeight);

        for (int row = 0; row < model.getRowCount(); row++) {
            Icon icon = renderer.getIcon(model.getRowClassifier(row));
            // The classifier hash for the model language becomes the image id, so classifiers with
            // the same hash share one image definition.
            String defID = model.getRowClassifier(row).hash(model.getLanguage());
            // The icon is centered vertically in its 32px row, e.g. a 16px icon in row 2 under a
            // 100px header starts at 100 + 64 + 16 - 8 = 172.
            svg = svg.drawIcon(icon, defID, GROUP_DECORATION_STRIPE, colHeaderHeight + row * DEFAULT_CELL_HEIGHT + (DEFAULT_CELL_HEIGHT / 2) - (icon.getIconHeight() / 2));
            svg = svg.fillStyle(BLACK);
            // Text starts 12px after the icon width; fillText adds the font descent to the row
            // center it receives here.
            svg = svg.fillText(model.getRowTitle(row), icon.getIconWidth() + 12, colHeaderHeight + row * DEFAULT_CELL_HEIGHT + (DEFAULT_CELL_HEIGHT / 2));
        }
        svg = svg.restore();
        return svg;
    }

    /**
     * Paints each column's separator, its sheared header cell, group decorations, the rotated icon
     * and title and any translucent group tint over the data, then the outer frame. Header drawing
     * is relative to the right edge of the row header through the translate below.
     */
    private static SVG paintColumns(SVG svg, WebTableModel model, WebTableRenderer renderer, int[] xs, int[] ws, int rowHeaderWidth, int colHeaderHeight, int matrixWidth, int matrixHeight) {
        svg = svg.save();
        svg = svg.translate(rowHeaderWidth, 0.0);
        int lastXPos = 0;

        for (int col = 0; col < model.getColumnCount(); col++) {
            int x = xs[col];
            int y = 0;
            int w = ws[col];
            int h = colHeaderHeight;
            boolean hasColumnGroups = model.getColumnGroupColor(col).isPresent();

            Icon icon = renderer.getIcon(model.getColumnClassifier(col));
            // a and b are the icon's top-left corner: centered in the column (10px further right
            // with column groups) and resting on the header bottom (10px higher with groups), e.g.
            // x 32, w 64, a 16px icon and no groups give a = 56 and b = h - 16.
            int a = x + (w / 2) - (icon.getIconWidth() / 2) + (hasColumnGroups ? 10 : 0);
            int b = y + h - icon.getIconHeight() - (hasColumnGroups ? 10 : 0);

            // The first column counts as following a group, so its separator can take the group
            // color.
            boolean wasPreviousGroup = col > 0 ? model.isColumnGroup(col - 1) : true;
            svg = svg.strokeStyle(DARK_GRAY);

            // The separator takes the group color only when this column has one and the previous
            // column is a group column, i.e. on the left edge of the first column after a group
            // column.
            if (hasColumnGroups && wasPreviousGroup) {
                svg = svg.strokeStyle(hexToColor(model.getColumnGroupColor(col).get()));
            }

            svg = svg.strokeLine(x, h + 0.5, x, h + matrixHeight);
            lastXPos = x + w;
            svg = svg.save();
            // matrix(1,0,-1,1,h,0) maps (x, y) to (x - y + h, y): the bottom edge at y = h stays
            // put and the top edge moves h pixels right, turning each header rectangle into a 45
            // degree parallelogram.
            svg = svg.transform(1, 0, -1, 1, h, 0);

            if (hasColumnGroups && model.isColumnGroup(col)) {
                svg = svg.fillStyle(hexToColor(model.getColumnGroupColor(col).get()));
                svg = svg.fillRect(x, y, w, h);
            }

            svg = svg.strokeStyle(DARK_GRAY);
            svg = svg.strokeRect(x, y, w, h);
            svg = svg.restore();

            // A member column gets a 6px slanted band along the header bottom; its top corners sit
            // one stripe height further right so the band follows the 45 degree shear of the
            // header cell above.
            if (hasColumnGroups && !model.isColumnGroup(col)) {
                svg = svg.fillStyle(hexToColor(model.getColumnGroupColor(col).get()));
                GeneralPath p = new GeneralPath();
                p.moveTo(x + GROUP_DECORATION_STRIPE - 1, h - GROUP_DECORATION_STRIPE + 0.5); //Top left
                p.lineTo(x + w + GROUP_DECORATION_STRIPE - 1, h - GROUP_DECORATION_STRIPE + 0.5); //Top right
                p.lineTo(x + w, h - 0.5); //Bottom right
                p.lineTo(x - 1, h - 0.5); //Bottom left
                p.closePath();
                svg = svg.fillPath(p);
                // After a non-group column the band's top line starts one pixel further left, to
                // meet the previous band.
                int xOffset = wasPreviousGroup ? 0 : 1;
                svg = svg.strokeStyle(DARK_GRAY);
                svg = svg.strokeLine(x + GROUP_DECORATION_STRIPE - xOffset, h - GROUP_DECORATION_STRIPE, x + w + GROUP_DECORATION_STRIPE, h - GROUP_DECORATION_STRIPE);
            }

            svg = svg.save();
            // Rotating by -45 degrees about a point centered on the icon and half an icon height
            // above it tilts icon and title along the sheared header; save and restore keep the
            // rotation off the later columns.
            svg = svg.rotate(-45.0, a + ((double) icon.getIconWidth()) / 2, b - ((double) icon.getIconHeight()) / 2);
            svg = svg.drawIcon(icon, model.getColumnClassifier(col).hash(model.getLanguage()), a, b);
            svg = svg.fillStyle(BLACK);
            svg = svg.fillText(model.getColumnTitle(col), a + icon.getIconWidth() + 4, b + (icon.getIconHeight() / 2));
            svg = svg.restore();

            // Group columns tint the data area at 50% opacity and redraw the separator at full
            // opacity in the group color; member columns get a fainter 20% tint and no new
            // separator.
            if (hasColumnGroups && model.isColumnGroup(col)) {
                svg = svg.alpha(0.5);
                svg = svg.fillStyle(hexToColor(model.getColumnGroupColor(col).get()));
                svg = svg.strokeStyle(hexToColor(model.getColumnGroupColor(col).get()));
                svg = svg.fillRect(x, h + 0.5, w, matrixHeight);
                svg = svg.alpha(1.0);
                svg = svg.strokeLine(x, h + 0.5, x, h + matrixHeight);
            } else if (hasColumnGroups) {
                svg = svg.alpha(0.2);
                svg = svg.fillStyle(hexToColor(model.getColumnGroupColor(col).get()));
                svg = svg.fillRect(x, h + 0.5, w, matrixHeight);
                svg = svg.alpha(1.0);
            }
        }

        // These two lines are still in translated coordinates: the left edge of the header and the
        // right edge of the last data column at lastXPos.
        svg = svg.strokeLine(0.0, 0.0, 0.0, colHeaderHeight);
        svg = svg.strokeLine(lastXPos, colHeaderHeight, lastXPos, matrixHeight + colHeaderHeight);
        svg = svg.restore();
        // After restore the coordinates are back at the table origin, and the outer frame spans
        // the full width including the header overhang.
        svg = svg.strokeStyle(DARK_GRAY);
        svg = svg.strokeLine(0, 0, matrixWidth + rowHeaderWidth + colHeaderHeight, 0);
        svg = svg.strokeLine(0, colHeaderHeight + matrixHeight - 1, matrixWidth + rowHeaderWidth + colHeaderHeight, colHeaderHeight + matrixHeight - 1);
        svg = svg.strokeLine(0, 0, 0, colHeaderHeight + matrixHeight);
        svg = svg.strokeLine(matrixWidth + rowHeaderWidth + colHeaderHeight - 1, 0, matrixWidth + rowHeaderWidth + colHeaderHeight - 1, colHeaderHeight + matrixHeight);
        return svg;
    }

    /**
     * Draws each cell's value icons, centered horizontally and vertically in their cell, in the
     * order getValuesAt returns them.
     */
    private static SVG paintData(SVG svg, WebTableModel model, WebTableRenderer renderer, int[] xs, int[] ws, int rowHeaderWidth, int colHeaderHeight, int matrixWidth, int matrixHeight) {
        svg = svg.save();
        svg = svg.translate(rowHeaderWidth, colHeaderHeight);
        // Cancels the half-pixel offset from toSVG, which would otherwise stay in the accumulated
        // transform and put the bitmap icons between pixels.
        svg = svg.translate(-0.5, -0.5);
        int cellX = 0;
        int cellY = 0;
        int cellW = 0;
        int cellH = DEFAULT_CELL_HEIGHT;
        int iconSize = 16;
        int iconGap = 4;

        for (int row = 0; row < model.getRowCount(); row++) {
            cellY = row * cellH;
            for (int col = 0; col < model.getColumnCount(); col++) {
                cellW = ws[col];
                cellX = xs[col];
                List<Classifier> vals = model.getValuesAt(row, col);
                // Centering margin, e.g. width 64 with 3 icons gives (64 - 48 - 8) / 2 = 4, and
                // width 32 with one icon gives (32 - 16) / 2 = 8. iconSize and iconGap must match
                // the values in layoutInfo, or the icons would not fit the columns.
                int cellPadding = (cellW - (vals.size() * iconSize) - (vals.size() - 1) * iconGap) / 2;
                for (int index = 0; index < vals.size(); index++) {
                    int x = cellX + cellPadding + index * (iconSize + iconGap);
                    Icon icon = renderer.getIcon(vals.get(index));
                    svg = svg.drawIcon(icon, vals.get(index).hash(model.getLanguage()), x, cellY + ((cellH - icon.getIconHeight()) / 2));
                }
            }
        }
        svg = svg.restore();
        return svg;
    }

    /**
     * Widest title plus icon, stripe and 12px text padding over all rows, capped at
     * MAX_ROW_HEADER_WIDTH; e.g. an 80px title with a 16px icon needs 80 + 16 + 6 + 12 = 114. With
     * no rows the width is 0.
     */
    private static int rowHeaderWidth(WebTableModel model, WebTableRenderer renderer) {
        double width = 0;
        for (int row = 0; row < model.getRowCount(); row++) {
            String title = model.getRowTitle(row);
            int iconWidth = renderer.getIcon(model.getRowClassifier(row)).getIconWidth();
            double w = strWidth(title) + iconWidth + GROUP_DECORATION_STRIPE + 12; //Text padding
            width = w > width ? w : width;
            width = width > MAX_ROW_HEADER_WIDTH ? MAX_ROW_HEADER_WIDTH : width;
            // Once the cap is reached no later row can change the result, so the loop ends early.
            if (width >= MAX_ROW_HEADER_WIDTH) {
                break;
            }
        }
        return (int) Math.ceil(width);
    }

    /**
     * Height the tallest rotated column title needs, capped at MAX_COL_HEADER_HEIGHT and stopping
     * early once capped; with no columns it is 0.
     */
    private static int columnHeaderHeight(WebTableModel model, WebTableRenderer renderer) {
        double height = 0;
        for (int col = 0; col < model.getColumnCount(); col++) {
            String title = model.getColumnTitle(col);
            // Although named iconWidth, this holds the icon height.
            int iconWidth = renderer.getIcon(model.getColumnClassifier(col)).getIconHeight();
            //Vertical extent of the title when rotated by 45 degrees
            double width = strWidth(title) + iconWidth + 8;
            int unrotatedHeight = DEFAULT_CELL_HEIGHT;
            double sin45 = 0.7071067811865476;
            // Title length plus row height projected onto the vertical at 45 degrees: a 100px
            // title with a 16px icon gives 0.7071 * (124 + 32) ≈ 110.3, rounded up to 111.
            double h = sin45 * (width + unrotatedHeight);
            height = h > height ? h : height;
            height = height > MAX_COL_HEADER_HEIGHT ? MAX_COL_HEADER_HEIGHT : height;
            if (height >= MAX_COL_HEADER_HEIGHT) {
                break;
            }
        }

        return (int) Math.ceil(height);
    }

    /**
     * Measures the text with AWT font metrics in bold 14pt Trebuchet MS, the first family the SVG
     * requests; a scratch image and graphics object are made on each call and disposed after.
     */
    private static double strWidth(String str) {
        BufferedImage im = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics g = im.createGraphics();
        Font f = Font.decode("Trebuchet MS-BOLD-14");
        g.setFont(f);
        double result = g.getFontMetrics().getStringBounds(str, g).getWidth();
        g.dispose();
        return result;
    }

    /**
     * Drawing state for one save level. fill and stroke hold rgb(...) strings, alpha stays null
     * until set, and tx holds the accumulated SVG transform list.
     */
    private static class Context {

        private String fill = "black";
        private String stroke = "black";
        private double lineWidth = 1d;
        private String alpha = null;
        private String tx = null;
        private Rectangle2D clip = null;
        private String fontFamily = null;
        private String fontWeight = null;
        private String fontSize = null;
        /**
         * Extra vertical offset added to text y, measured when a font is set.
         */
        private double descent = 0.0;

        public boolean hasClip() {
            return clip != null;
        }

        public boolean hasTx() {
            return tx != null;
        }

        public boolean hasFontInfo() {
            return (fontFamily != null) || (fontWeight != null) || (fontSize != null);
        }

        /**
         * Transforms are appended to one string in call order, and the whole string is copied onto
         * each element drawn while this context is on top.
         */
        public void translate(double x, double y) {
            if (tx != null) {
                tx += "translate(" + x + " " + y + ") ";
            } else {
                tx = "translate(" + x + " " + y + ") ";
            }
        }

        public void transform(double a, double b, double c, double d, double e, double f) {
            if (tx != null) {
                tx += String.format("matrix(%s, %s, %s, %s, %s, %s) ", a, b, c, d, e, f);
            } else {
                tx = String.format("matrix(%s, %s, %s, %s, %s, %s) ", a, b, c, d, e, f);
            }
        }

        public void rotate(double degrees, double cx, double cy) {
            if (tx != null) {
                tx += String.format("rotate(%s, %s, %s) ", degrees, cx, cy);
            } else {
                tx = String.format("rotate(%s, %s, %s) ", degrees, cx, cy);
            }
        }

        /**
         * Uses AWT metrics to find the font descent plus one pixel, then keeps the CSS values; the
         * size gets a px unit, e.g. 14 becomes "14.0px".
         */
        public void font(String family, String weight, double size) {
            BufferedImage im = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            Graphics g = im.createGraphics();
            Font f = Font.decode(family + "-" + weight + "-" + size);
            g.setFont(f);
            descent = g.getFontMetrics().getDescent() + 1;
            g.dispose();
            fontFamily = family;
            fontWeight = weight;
            fontSize = size + "px";
        }

        /**
         * Builds an inline CSS style from only the font parts that are set.
         */
        public String font() {
            if (hasFontInfo()) {
                return (fontFamily == null ? "" : "font-family:" + fontFamily + ";")
                        + (fontWeight == null ? "" : "font-weight:" + fontWeight + ";")
                        + (fontSize == null ? "" : "font-size:" + fontSize + ";");
            }
            return "";
        }

        /**
         * The clip id comes from the rectangle's hash code, so equal rectangles give the same id;
         * it must match the id of the clipPath written into defs.
         */
        public String clip() {
            return Double.toString(clip.hashCode());
        }
    }

    /**
     * Stack of Context objects used like a canvas state stack; the constructor pushes one root
     * context so peek has a top as long as saves and restores stay balanced.
     */
    private static class G {

        private final Deque<Context> context = new ArrayDeque<>();

        public G() {
            context.push(new Context());
        }

        public void fill(Color c) {
            context.peek().fill = rgb(c);
        }

        public void stroke(Color c) {
            context.peek().stroke = rgb(c);
        }

        public void lineWidth(double lineWidth) {
            context.peek().lineWidth = lineWidth;
        }

        public void alpha(double d) {
            context.peek().alpha = Double.toString(d);
        }

        public String clip(double x, double y, double w, double h) {
            context.peek().clip = new Rectangle2D.Double(x, y, w, h);
            return context.peek().clip();
        }

        /**
         * Pushes a copy of the top context so changes made after save are undone by restore; a new
         * clip rectangle is made so the copy does not share the old one.
         */
        public void save() {
            Context c = new Context();
            Context old = context.peek();

            c.clip = old.hasClip() ? new Rectangle2D.Double(old.clip.getX(), old.clip.getY(), old.clip.getWidth(), old.clip.getHeight()) : null;
            c.fill = new String(old.fill);
            c.lineWidth = old.lineWidth;
            c.stroke = new String(old.stroke);
            c.tx = old.hasTx() ? new String(old.tx) : null;
            c.alpha = old.alpha;

            if (old.hasFontInfo()) {
                c.fontFamily = old.fontFamily;
                c.fontSize = old.fontSize;
                c.fontWeight = old.fontWeight;
                c.descent = old.descent;
            }

            context.push(c);
        }

        public void restore() {
            context.pop();
        }

        /**
         * Converts a Color to rgb(r,g,b) text without alpha, e.g. the GRAY constant becomes
         * rgb(230,230,230).
         */
        private String rgb(Color c) {
            StringBuilder color = new StringBuilder("rgb(");
            color.append(c.getRed()).append(",").append(c.getGreen()).append(",").append(c.getBlue()).append(")");
            return color.toString();
        }
    }

    /**
     * Canvas-like builder over a DOM SVG document. Each method returns this, so calls can be
     * chained or reassigned; elements are appended to the root in call order, so later calls draw
     * on top.
     */
    private static class SVG {

        private final Document dom;
        private final G g;
        private static final String NS = "http://www.w3.org/2000/svg";
        private static final String NSL = "http://www.w3.org/1999/xlink";

        /**
         * Builds the root svg element with matching size and viewBox, and one defs child that
         * holds icon images and clip paths.
         */
        public static SVG start(double width, double height) {
            try {
                //Create main document elements
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                Document dom = dbf.newDocumentBuilder().newDocument();
                Element svgElement = dom.createElementNS(NS, "svg");
                svgElement.setAttribute("xmlns", NS);
                svgElement.setAttribute("xmlns:xlink", NSL);
                svgElement.setAttribute("width", width + "px");
                svgElement.setAttribute("height", height + "px");
                svgElement.setAttribute("viewBox", String.format("0 0 %s %s", width, height));
                svgElement.setAttribute("version", "1.1");
                setID("id", "svg-root", svgElement);

                //Create SVG <defs> section for storing images and later on clipping paths
                Element defsElement = dom.createElementNS(NS, "defs");
                setID("id", "defs", defsElement);
                svgElement.appendChild(defsElement);
                dom.appendChild(svgElement);
                return new SVG(dom);
            } catch (ParserConfigurationException ex) {
                throw new RuntimeException("If this happens I will never use this api ever again");
            }
        }

        public SVG save() {
            g.save();
            return this;
        }

        public SVG restore() {
            g.restore();
            return this;
        }

        public SVG fillStyle(Color c) {
            g.fill(c);
            return this;
        }

        public SVG strokeStyle(Color c) {
            g.stroke(c);
            return this;
        }

        public SVG lineWidth(double width) {
            g.lineWidth(width);
            return this;
        }

        public SVG alpha(double d) {
            g.alpha(d);
            return this;
        }

        public SVG fillRect(double x, double y, double w, double h) {
            Element rect = createRect(x, y, w, h);
            fillElement(rect, g.context.peek());
            svg().appendChild(rect);
            return this;
        }

        public SVG strokeRect(double x, double y, double w, double h) {
            Element rect = createRect(x, y, w, h);
            strokeElement(rect, g.context.peek());
            svg().appendChild(rect);
            return this;
        }

        public SVG fillPath(GeneralPath p) {
            Element path = dom.createElementNS(NS, "path");
            path.setAttribute("d", dPathAttribute(p));
            fillElement(path, g.context.peek());
            svg().appendChild(path);
            return this;
        }

        public SVG strokePath(GeneralPath p) {
            String dAttribute = dPathAttribute(p);
            Element path = dom.createElementNS(NS, "path");
            path.setAttribute("d", dAttribute);
            strokeElement(path, g.context.peek());
            svg().appendChild(path);
            return this;
        }

        public SVG strokeLine(double x1, double y1, double x2, double y2) {
            Element line = dom.createElementNS(NS, "line");
            line.setAttribute("x1", Double.toString(x1));
            line.setAttribute("y1", Double.toString(y1));
            line.setAttribute("x2", Double.toString(x2));
            line.setAttribute("y2", Double.toString(y2));
            strokeElement(line, g.context.peek());
            svg().appendChild(line);
            return this;
        }

        /**
         * Stores the icon image in defs under imageID the first time that id appears, then adds a
         * use element pointing to it with the current transform and clip; later draws with the
         * same id reuse the stored image.
         */
        public SVG drawIcon(Icon icon, String imageID, double x, double y) {
            Context context = g.context.peek();
            if (!defExists(imageID, defs())) {
                Element imgDef = dom.createElementNS(NS, "image");
                imgDef = setID("id", imageID, imgDef);
                // The href value comes from WebTableBridge.encodeIcon.
                imgDef.setAttributeNS(NSL, "xlink:href", WebTableBridge.encodeIcon(icon));
                imgDef.setAttribute("width", Integer.toString(icon.getIconWidth()));
                imgDef.setAttribute("height", Integer.toString(icon.getIconHeight()));
                defs().appendChild(imgDef);
            }

            Element img = dom.createElementNS(NS, "use");
            if (context.hasTx()) {
                img.setAttribute("transform", context.tx);
            }

            if (context.hasClip()) {
                img.setAttribute("clip-path", "url(#" + context.clip() + ")");
            }

            img.setAttribute("x", Double.toString(x));
            img.setAttribute("y", Double.toString(y));
            img.setAttribute("xlink:href", "#" + imageID);
            svg().appendChild(img);
            return this;
        }

        /**
         * The y coordinate moves down by the context descent when a font is set; fill, transform
         * and clip also come from the top context.
         */
        public SVG fillText(String str, double x, double y) {
            Context context = g.context.peek();
            Element text = dom.createElementNS(NS, "text");
            double descent = 0.0;

            if (context.hasFontInfo()) {
                text.setAttribute("style", context.font());
                descent = context.descent;
            }

            text.setAttribute("fill", context.fill);
            text.setAttribute("x", Double.toString(x));
            text.setAttribute("y", Double.toString(y + descent));
            text.setTextContent(str);

            if (context.hasTx()) {
                text.setAttribute("transform", context.tx);
            }

            if (context.hasClip()) {
                text.setAttribute("clip-path", "url(#" + context.clip() + ")");
            }

            svg().appendChild(text);
            return this;
        }

        /**
         * Sets the clip on the top context and writes a clipPath with the same rectangle into
         * defs, under the id the context derives.
         */
        public SVG clip(double x, double y, double w, double h) {
            String id = g.clip(x, y, w, h);
            Element clipPath = dom.createElementNS(NS, "clipPath");
            clipPath = setID("id", id, clipPath);
            Element clipRect = createRect(x, y, w, h);
            clipPath.appendChild(clipRect);
            defs().appendChild(clipPath);
            return this;
        }

        public SVG translate(double x, double y) {
            g.context.peek().translate(x, y);
            return this;
        }

        public SVG transform(double a, double b, double c, double d, double e, double f) {
            g.context.peek().transform(a, b, c, d, e, f);
            return this;
        }

        public SVG rotate(double degrees, double centerX, double centerY) {
            g.context.peek().rotate(degrees, centerX, centerY);
            return this;
        }

        private SVG font(String family, String weight, double size) {
            g.context.peek().font(family, weight, size);
            return this;
        }

        /**
         * Filled shapes take fill color, transform, clip and fill-opacity from the given context.
         */
        private void fillElement(Element elem, Context context) {
            elem.setAttribute("fill", context.fill);

            if (context.hasTx()) {
                elem.setAttribute("transform", context.tx);
            }
            if (context.hasClip()) {
                elem.setAttribute("clip-path", "url(#" + context.clip() + ")");
            }
            if (context.alpha != null) {
                elem.setAttribute("fill-opacity", context.alpha);
            }
        }

        /**
         * Stroked shapes get no fill, so strokeRect draws only an outline over what lies beneath.
         */
        private void strokeElement(Element elem, Context context) {
            elem.setAttribute("fill", "none");
            elem.setAttribute("stroke", context.stroke);
            elem.setAttribute("stroke-width", Double.toString(context.lineWidth));

            if (context.hasTx()) {
                elem.setAttribute("transform", context.tx);
            }
            if (context.hasClip()) {
                elem.setAttribute("clip-path", "url(#" + context.clip() + ")");
            }
            if (context.alpha != null) {
                elem.setAttribute("stroke-opacity", context.alpha);
            }
        }

        /**
         * Turns an AWT path into SVG path data, one command per segment followed by a space, e.g.
         * moveTo(5,1), lineTo(9,1), close gives "M 5.0 1.0 L 9.0 1.0 Z ".
         */
        private String dPathAttribute(GeneralPath p) {
            PathIterator pi = p.getPathIterator(null);
            double[] coords = new double[6];
            StringBuilder dAttr = new StringBuilder("");

            while (!pi.isDone()) {
                switch (pi.currentSegment(coords)) {
                    case PathIterator.SEG_MOVETO: {
                        dAttr.append("M ").append(coords[0]).append(" ").append(coords[1]);
                        break;
                    }
                    case PathIterator.SEG_LINETO: {
                        dAttr.append("L ").append(coords[0]).append(" ").append(coords[1]);
                        break;
                    }
                    case PathIterator.SEG_QUADTO: {
                        dAttr.append("Q ").append(coords[0]).append(" ").append(coords[1]).append(",")
                                .append(coords[2]).append(" ").append(coords[3]).append(",")
                                .append(coords[4]).append(" ").append(coords[5]);
                        break;
                    }
                    case PathIterator.SEG_CUBICTO: {
                        dAttr.append("C ").append(coords[0]).append(" ").append(coords[1]).append(",")
                                .append(coords[2]).append(" ").append(coords[3]).append(",")
                                .append(coords[4]).append(" ").append(coords[5]);
                        break;
                    }
                    case PathIterator.SEG_CLOSE: {
                        dAttr.append("Z");
                        break;
                    }
                }
                dAttr.append(" ");
                pi.next();
            }
            return dAttr.toString();
        }

        /**
         * Serializes the whole document with indentation; it can run at any point and leaves the
         * builder unchanged.
         */
        @Override
        public String toString() {
            try {
                DOMSource domSource = new DOMSource(dom);
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(domSource, result);
                return writer.toString();
            } catch (TransformerException ex) {
                throw new RuntimeException("Couldn't convert the document to a string");
            }
        }

        /**
         * Both lookups depend on the ids registered by setID; a DOM built without a schema has no
         * ID attributes for getElementById to find otherwise.
         */
        private Element defs() {
            return dom.getElementById("defs");
        }

        private Element svg() {
            return dom.getElementById("svg-root");
        }

        private SVG(Document dom) {
            this.dom = dom;
            g = new G();
        }

        private Element createRect(double x, double y, double w, double h) {
            Element rect = dom.createElementNS(NS, "rect");
            rect.setAttribute("x", x + "px");
            rect.setAttribute("y", y + "px");
            rect.setAttribute("width", w + "px");
            rect.setAttribute("height", h + "px");
            return rect;
        }

        /**
         * setIdAttribute marks the attribute as an XML ID so getElementById can find the element.
         */
        private static Element setID(String key, String value, Element element) {
            element.setAttribute(key, value);
            element.setIdAttribute(key, true);
            return element;
        }

        /**
         * Scans only the direct children of defs for an element whose id equals key; text nodes
         * have no attributes and are skipped.
         */
        private static boolean defExists(String key, Element defs) {
            NodeList nl = defs.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                NamedNodeMap attrMap = n.getAttributes();
                if (attrMap != null && attrMap.getNamedItem("id") != null && attrMap.getNamedItem("id").getTextContent().equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Accepts strings starting with # through Color.decode and rgb(r, g, b) strings, and falls
     * back to a light gray for any other form; e.g. "rgb(10, 20, 30)" becomes "10,20,30" and then
     * Color(10, 20, 30).
     */
    private static Color hexToColor(String color) {
        if (color.startsWith("#")) {
            return Color.decode(color);
        }
        else if(color.startsWith("rgb(")) {
            color = color.substring(4).replace(")", "").replace(" ", "");
            List<Integer> colors = Stream.of(color.split(",")).map(Integer::parseInt).collect(Collectors.toList());
            return new Color(colors.get(0), colors.get(1), colors.get(2));
        }
        else {
            return new Color(240, 240, 240);
        }
    }
}
