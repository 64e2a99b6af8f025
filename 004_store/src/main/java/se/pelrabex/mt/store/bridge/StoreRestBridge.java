package se.pelrabex.mt.store.bridge;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.store.MTColorTransformerImpl;
import se.pelrabex.mt.store.MTHsbColorTransformerImpl;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Turns the values that entities store (type and variant IDs, image names, colour-transform keys)
 * into the objects the host works with. Registered as a service, so other parts resolve stored
 * values the same way as the store.
 */
public class StoreRestBridge {

    private final MTStoreImpl store;

    public StoreRestBridge(MTStoreImpl store) {
        this.store = store;
    }

    public SymbolType getSymbolType(String typeID) {
        return store.getSymbolType(typeID);
    }

    /** A symbol without a variant ID has its type's first variant. */
    public SymbolVariant getSymbolVariant(String typeID, String variantID) {
        if (variantID == null || variantID.isEmpty()) {
            return store.getSymbolType(typeID).getVariants().get(0);
        }
        return store.getSymbolVariant(typeID, variantID);
    }

    /**
     * The image URL a vertex stores, or null when it has none or it cannot be read. Images of the
     * repository have "mt:image/&lt;uuid&gt;" URLs; the older "dbimage://" form is read as that.
     */
    public URL getVertexImageURL(String imageName) {
        if (imageName == null || imageName.isEmpty()) {
            return null;
        }
        try {
            return new URL(imageName.replace("dbimage://", "mt:image/"));
        }
        catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unreadable image URL: " + imageName, ex);
            return null;
        }
    }

    /**
     * A solid-colour transformer when an RGB value is stored, else an HSB one when all three HSB
     * values are stored, else null.
     */
    public MTColorTransformer getColorTransformer(Integer rgb, Float hue, Float saturation, Float brightness) {
        if (rgb != null) {
            return new MTColorTransformerImpl(rgb);
        }
        if (hue != null && saturation != null && brightness != null) {
            return new MTHsbColorTransformerImpl(hue, saturation, brightness);
        }
        return null;
    }
}
