/*
 * Shifts a colour's hue, saturation and brightness by fixed offsets and stores those offsets as
 * XML child elements. getType, toString and the "type" attribute checked by canRead all mark this
 * as the HSB kind of transformer. transformColor converts RGB to HSB, adds the offsets, keeps each
 * channel in range and converts back. Equality compares offsets within a small tolerance.
 */
package se.pelrabex.mt.store;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;

public class MTHsbColorTransformerImpl
	implements MTXmlColorTransformer, MTHsbColorTransformer {
	
	public MTHsbColorTransformerImpl(float h, float s, float b) {
		this.h = h;
		this.s = s;
		this.b = b;
	}
	
	@Override
	public MTColorTransformer.Type getType() {
		return MTColorTransformer.Type.HSB_TRANSFORMATION;
	}
	
	@Override
	public void setValues(float h, float s, float b) {
		this.h = h;
		this.s = s;
		this.b = b;
	}

	@Override
	public float getHue() {
		return h;
	}
	
	@Override
	public float getSaturation() {
		return s;
	}
	
	@Override
	public float getBrightness() {
		return b;
	}
	
	@Override
	public void write(Element aElement, Document aDoc) {
		aElement.setAttribute("type", "hsb"); 
		Element hue = aDoc.createElement("hueDiff");
		Element sat = aDoc.createElement("saturationDiff");
		Element br = aDoc.createElement("brightnessDiff");
		// Float string concatenation writes the value in a form that Float.parseFloat in read
		// gives back unchanged.
		hue.setTextContent("" + h);
		sat.setTextContent("" + s);
		br.setTextContent("" + b);
		aElement.appendChild(hue);
		aElement.appendChild(sat);
		aElement.appendChild(br);
	}
		
	@Override
	public void read(Element aElement) {
		// A missing child element makes item(0) return null, and the getTextContent call below
		// throws NullPointerException. Text that is not a number makes parseFloat throw
		// NumberFormatException.
		Element hue = (Element) aElement.getElementsByTagName("hueDiff").item(0);
		Element sat = (Element) aElement.getElementsByTagName("saturationDiff").item(0);
		Element br = (Element) aElement.getElementsByTagName("brightnessDiff").item(0);
		h = Float.parseFloat(hue.getTextContent());
		s = Float.parseFloat(sat.getTextContent());
		b = Float.parseFloat(br.getTextContent());
	}
	
	public static boolean canRead(Element aElement) {
		return "hsb".equals(aElement.getAttribute("type"));
	}

	@Override
	public Color getBaseColor() {
		return Color.BLACK;
	}
	
	@Override
	public Color transformColor(Color color) {
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		
		// Hue is circular, so it wraps by one instead of clamping. For example 0.9 + 0.2 = 1.1
		// becomes 0.1, and 0.1 - 0.3 = -0.2 becomes 0.8.
		hsb[0] = hsb[0] + h;
		if (hsb[0] < 0) hsb[0] = 1 + hsb[0];
		if (hsb[0] > 1) hsb[0] = hsb[0] - 1;
		
		// Saturation and brightness are clamped to 0..1. For example 0.8 + 0.5 gives 1.
		hsb[1] = hsb[1] + s;
		if (hsb[1] < 0) hsb[1] = 0;
		if (hsb[1] > 1) hsb[1] = 1;

		hsb[2] = hsb[2] + b;
		if (hsb[2] < 0) hsb[2] = 0;
		if (hsb[2] > 1) hsb[2] = 1;
		
		return	Color.getHSBColor(	hsb[0], hsb[1], hsb[2]);
	}
	
	@Override
	public String toString() {
		return "hsb:" + getHue() + ";" + getSaturation() + ";" + getBrightness();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Offsets that differ by less than 0.01 count as equal. For example 0.500 and 0.505 are
		// equal, but 0.50 and 0.52 are not.
		if (obj instanceof MTHsbColorTransformerImpl) {
			MTHsbColorTransformerImpl other = (MTHsbColorTransformerImpl)obj;
			return 	equals(h, other.h) && 
						equals(s, other.s) &&
						equals(b, other.b);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A constant hash keeps objects that are equal within the tolerance in the same hash
		// bucket, since no per-field hash could match that tolerance.
		return 0;
	}
	
	private boolean equals(float first, float second) {
		return Math.abs(first - second) < 0.01;
	}
	
	private float h, s, b;
}
