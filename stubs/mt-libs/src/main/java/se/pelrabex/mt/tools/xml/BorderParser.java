// Stand-in for the product's shared library se.pelrabex.mt.tools.xml: the stored text form of a border (stroke and colour).
package se.pelrabex.mt.tools.xml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a border as "key=value" pairs separated by ';', e.g.
 * "width=2.0;cap=0;join=0;miter=10.0;dash=4.0,2.0;phase=0.0;color=ff336699" (colour as ARGB hex).
 * The stroke keys are left out for no stroke, the colour key for no colour.
 */
public class BorderParser {

    private final Color color;
    private final BasicStroke stroke;

    public BorderParser(String border) {
        Map<String, String> values = new HashMap<>();
        for (String pair : border.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        String argb = values.get("color");
        color = argb == null ? null : new Color((int) Long.parseLong(argb, 16), true);
        String width = values.get("width");
        if (width == null) {
            stroke = null;
        } else {
            String dash = values.getOrDefault("dash", "");
            float[] dashArray = null;
            if (!dash.isEmpty()) {
                String[] parts = dash.split(",");
                dashArray = new float[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    dashArray[i] = Float.parseFloat(parts[i]);
                }
            }
            stroke = new BasicStroke(Float.parseFloat(width),
                    Integer.parseInt(values.getOrDefault("cap", "" + BasicStroke.CAP_SQUARE)),
                    Integer.parseInt(values.getOrDefault("join", "" + BasicStroke.JOIN_MITER)),
                    Float.parseFloat(values.getOrDefault("miter", "10")),
                    dashArray, Float.parseFloat(values.getOrDefault("phase", "0")));
        }
    }

    public Color getColor() {
        return color;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /** The text form of a stroke and a colour, either of which may be null; null when both are. */
    public static String toString(BasicStroke stroke, Color color) {
        if (stroke == null && color == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (stroke != null) {
            sb.append("width=").append(stroke.getLineWidth())
                    .append(";cap=").append(stroke.getEndCap())
                    .append(";join=").append(stroke.getLineJoin())
                    .append(";miter=").append(stroke.getMiterLimit());
            float[] dash = stroke.getDashArray();
            if (dash != null) {
                sb.append(";dash=");
                for (int i = 0; i < dash.length; i++) {
                    sb.append(i > 0 ? "," : "").append(dash[i]);
                }
                sb.append(";phase=").append(stroke.getDashPhase());
            }
        }
        if (color != null) {
            sb.append(sb.length() > 0 ? ";" : "").append("color=").append(Integer.toHexString(color.getRGB()));
        }
        return sb.toString();
    }
}
