// Stand-in for the product's shared library se.pelrabex.mt.tools.graphics: rendering hints for text.
package se.pelrabex.mt.tools.graphics;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

public final class MTRenderingHints {

    private MTRenderingHints() {
    }

    /**
     * The desktop's text rendering hints ("awt.font.desktophints"), so text looks like the rest
     * of the desktop; where the desktop gives none, text anti-aliasing on.
     */
    public static Map<?, ?> getDesktopRenderingHints() {
        Map<Object, Object> hints = new HashMap<>();
        Object desktop = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (desktop instanceof Map) {
            hints.putAll((Map<?, ?>) desktop);
        } else {
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        return hints;
    }
}
