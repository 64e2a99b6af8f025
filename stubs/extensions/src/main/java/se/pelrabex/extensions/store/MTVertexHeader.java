// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;

public interface MTVertexHeader {

    long getID();

    String getUUID();

    long getModelID();

    long getSymbolID();

    MTSymbolHeader getSymbol();

    Rectangle getBounds();

    Rectangle getLabelBounds(MTLanguageHeader language);

    Collection<MTLanguage> getLanguages();

    Font getLabelFont();

    Color getLabelColor();

    boolean isManualLabelColor();

    boolean isCenterLabel();

    boolean isShowLabel();

    boolean isFrozen();

    boolean isHolder();

    boolean isLockedProportions();

    float getSizeRatio();

    URL getImageURL();

    Color getBorderColor();

    BasicStroke getBorderStroke();

    MTColorTransformer getColorTransformer();
}
