/*
 * A color transformer that maps any input color to one fixed fill color. The fill can be saved to
 * an XML element, marked with type "fill" and holding the packed ARGB integer, and restored from
 * one. canRead lets a caller check an element's type before it hands the element to read.
 */
package se.pelrabex.mt.store;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;

public class MTColorTransformerImpl implements MTXmlColorTransformer,
        MTRgbColorTransformer {

    private Color fill;

    public MTColorTransformerImpl(Color color) {
        this.fill = color;
    }

    public MTColorTransformerImpl(int rgb) {
        // Passing true keeps the alpha bits of rgb, matching how read restores the value.
        this.fill = new Color(rgb, true);
    }

    public MTColorTransformer.Type getType() {
        return Type.SOLID_COLOR;
    }
    
    @Override
    public Color getColor() {
        return this.fill;
    }

    public Color getBaseColor() {
        return Color.BLACK;
    }

    @Override
    public Color transformColor(Color color) {
        return fill;
    }

    @Override
    public void write(Element aElement, Document aDoc) {
        aElement.setAttribute("type", "fill");
        // getRGB includes alpha, so opaque red is written as -65536, and read restores it with
        // alpha intact.
        aElement.setAttribute("color", "" + fill.getRGB());
    }

    @Override
    public void read(Element aElement) {
        fill = new Color(Integer.parseInt(aElement.getAttribute("color")), true);
    }

    public void setColor(Color fill) {
        this.fill = fill;
    }

    public static boolean canRead(Element aElement) {
        return "fill".equals(aElement.getAttribute("type"));
    }

    @Override
    public String toString() {
        // Only red, green and blue appear in the text; alpha is left out.
        return "rgb:" + getColor().getRed() + ";" + getColor().getGreen() + 
                ";" + getColor().getBlue();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTColorTransformerImpl) {
            // Two transformers are equal when their fill colors are equal, and hashCode uses the
            // same color.
            return this.fill.equals(((MTColorTransformerImpl) obj).fill);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.fill.hashCode();
    }
    
    
}
