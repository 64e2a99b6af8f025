// Stand-in for the product's shared library se.pelrabex.mt.tools.colors: colour helpers.
package se.pelrabex.mt.tools.colors;

import java.awt.Color;

public final class Colors {

    private Colors() {
    }

    /** "rrggbb" in lower-case hex, as used in icon: URLs (color1=505050). */
    public static String toHexString(Color color) {
        return toHexString(color, false);
    }

    /** As toHexString(Color), with a leading '#' (for HTML/CSS) when hash is true. */
    public static String toHexString(Color color, boolean hash) {
        return (hash ? "#" : "") + String.format("%06x", color.getRGB() & 0xFFFFFF);
    }
}
