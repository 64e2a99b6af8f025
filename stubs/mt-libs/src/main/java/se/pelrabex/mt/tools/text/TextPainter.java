// Stand-in for the product's shared library se.pelrabex.mt.tools.text: layout of wrapped, hyphenated label text.
package se.pelrabex.mt.tools.text;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.fop.hyphenation.Hyphenation;
import org.apache.fop.hyphenation.HyphenationTree;

import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * Lays text out in lines no wider than a given width: lines break at spaces and new lines; a word
 * too wide for a line is split at its soft hyphens (U+00AD), else at the points the hyphenation
 * tree gives, else between characters.
 */
public final class TextPainter {

    private static final char SOFT_HYPHEN = '\u00AD';
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private TextPainter() {
    }

    /**
     * The size the text takes when wrapped to the width of bounds (its height is not a limit).
     */
    public static Dimension calculateDimension(String text, Rectangle bounds, Font font, HyphenationTree htree) {
        List<String> lines = wrap(text, bounds.width, font, htree);
        double width = 0;
        for (String line : lines) {
            width = Math.max(width, width(line, font));
        }
        double lineHeight = font.getLineMetrics("Ag", FRC).getHeight();
        return new Dimension((int) Math.ceil(width), (int) Math.ceil(lines.size() * lineHeight));
    }

    /**
     * New bounds for a label whose text changed. A label inside the shape keeps its bounds. A
     * label beside the shape is resized to the text (at least 25x10 plus 2 px, even sizes) and
     * stays on its side: the edge facing the shape stays put and the label stays centred along it.
     */
    public static Rectangle calculateNewLabelBounds(String text, Font font, Rectangle labelBounds, Rectangle vertexBounds) {
        ShapeTools.Direction side = ShapeTools.side(vertexBounds, labelBounds);
        if (side == ShapeTools.Direction.CENTER) {
            return new Rectangle(labelBounds);
        }
        Dimension dim = calculateDimension(text, new Rectangle(0, 0, Math.max(70, labelBounds.width - 2), 10), font, null);
        int w = Math.max(dim.width, 25) + 2;
        int h = Math.max(dim.height, 10) + 2;
        Rectangle r = new Rectangle(w + w % 2, h + h % 2);
        int centerX = (int) Math.round(labelBounds.getCenterX()) - r.width / 2;
        int centerY = (int) Math.round(labelBounds.getCenterY()) - r.height / 2;
        switch (side) {
            case TOP:
                r.setLocation(centerX, labelBounds.y + labelBounds.height - r.height);
                break;
            case BOTTOM:
                r.setLocation(centerX, labelBounds.y);
                break;
            case LEFT:
                r.setLocation(labelBounds.x + labelBounds.width - r.width, centerY);
                break;
            default:
                r.setLocation(labelBounds.x, centerY);
                break;
        }
        return r;
    }

    private static List<String> wrap(String text, double maxWidth, Font font, HyphenationTree htree) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : (text == null ? "" : text).split("\r?\n", -1)) {
            String line = "";
            for (String word : paragraph.trim().split(" +")) {
                String clean = word.replace(String.valueOf(SOFT_HYPHEN), "");
                String candidate = line.isEmpty() ? clean : line + " " + clean;
                if (width(candidate, font) <= maxWidth || clean.isEmpty()) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                line = splitWord(word, clean, maxWidth, font, htree, lines);
            }
            lines.add(line);
        }
        return lines;
    }

    /** Adds the full-width pieces of a too-wide word to lines and returns the last piece. */
    private static String splitWord(String raw, String word, double maxWidth, Font font, HyphenationTree htree, List<String> lines) {
        TreeSet<Integer> breaks = new TreeSet<>();
        for (int i = 0, n = 0; i < raw.length(); i++) {
            if (raw.charAt(i) == SOFT_HYPHEN) {
                breaks.add(n);
            } else {
                n++;
            }
        }
        if (breaks.isEmpty() && htree != null) {
            Hyphenation h = htree.hyphenate(word, 2, 2);
            if (h != null) {
                for (int p : h.getHyphenationPoints()) {
                    breaks.add(p);
                }
            }
        }
        int offset = 0;
        while (width(word, font) > maxWidth && word.length() > 1) {
            int cut = 0;
            for (int p : breaks.descendingSet()) {
                int at = p - offset;
                if (at > 0 && at < word.length() && width(word.substring(0, at) + "-", font) <= maxWidth) {
                    cut = at;
                    break;
                }
            }
            if (cut > 0) {
                lines.add(word.substring(0, cut) + "-");
            } else {
                cut = word.length() - 1;
                while (cut > 1 && width(word.substring(0, cut), font) > maxWidth) {
                    cut--;
                }
                lines.add(word.substring(0, cut));
            }
            word = word.substring(cut);
            offset += cut;
        }
        return word;
    }

    private static double width(String s, Font font) {
        return s.isEmpty() ? 0 : font.getStringBounds(s, FRC).getWidth();
    }
}
