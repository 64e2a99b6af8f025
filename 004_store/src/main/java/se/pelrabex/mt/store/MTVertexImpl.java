/*
 * Keeps one diagram vertex on the client and turns its changes into queued server edits. All
 * attributes live in a ValueMap that is either full or partial; most setters assert a full map,
 * and partial vertices fall back to plain keys for symbol, type and variant. Each setter writes
 * the value both to that map and to a lazily created MTVertexEdit. prepareSave detaches that edit
 * so the store can queue it, merge it with other edits and send it through VertexService. Label
 * rectangles are kept per language, and cached label ratios let a label keep its place relative to
 * the vertex when the vertex moves. Removal goes through a separate edit type that batches vertex
 * IDs.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.fop.hyphenation.HyphenationTree;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.store.event.ModelChangeEventImpl;
import se.pelrabex.mt.store.types.UnreadableSymbolType;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * The vertex's state is the value map vm plus a few cached objects (symbol, layer, history,
 * border) that are rebuilt from it or written back into it by toValueMap.
 */
public class MTVertexImpl extends AbstractMTImpl implements MTVertex, BulkSaveable {
    /**
     * Used as the symbol UUID for the placeholder symbol created when a full value map carries no
     * "symbol" entry.
     */
    static final String UNREADABLE_OBJECT_UUID = "e5a6bd58-3a26-430c-9917-952a3e2915ac";

    /**
     * May be null for vertices built from a value map until setModel is called; getModelID then
     * falls back to the "modelID" key.
     */
    private MTModelHeader model;
    /**
     * Local copy of every attribute that getters read. Writes made through the private set*
     * helpers are also recorded in the current edit.
     */
    private ValueMap vm;
    /**
     * Pending change set. getCurrentEdit creates it on first use and prepareSave sets it back to
     * null, so each save sends only what changed since the last one.
     */
    private MTVertexEdit currentEdit;
    /**
     * Guards currentEdit and the removed flag, which queueSave, prepareSave, remove and treatAsNew
     * touch together.
     */
    private final Object editLock = new Object();
    private MTSymbol symbol;
    private MTLayerImpl layer;
    /**
     * Set by remove and queueRemove. prepareSave reads it once and resets it, adding history
     * fields to the edit it returns.
     */
    private boolean removed;
    private MTHistory history;
    /**
     * Parsed from the "border" string in the value-map constructor. setBorderColor and
     * setBorderStroke serialize both fields back together, so changing one keeps the other.
     */
    protected Color borderColor;
    protected BasicStroke borderStroke;
    /**
     * Model type passed on to new layers and to the copy that expand creates.
     */
    private final ModelType containedIn;

    /**
     * Per language ID, the label centre as a fraction of the vertex width and height. setBounds
     * reads these ratios to move labels that are not centred, and setLabelRatios rebuilds them.
     */
    private transient Map<Long, Double> labelRatioX = new HashMap<>();
    private transient Map<Long, Double> labelRatioY = new HashMap<>();


    /**
     * Creates a new vertex in the given model, centered at the given location.
     */
    MTVertexImpl(MTStoreImpl store, String uuid, MTModelHeader model,
        MTSymbolHeader symbol, MTLayerHeader layer, Point location) {
        super(store);
        containedIn = model.getType();
        removed = false;
        this.model = model;
        // Create new full ValueMap
        vm = new ValueMap(ValueMap.Type.FULL, "VertexEntity");
        // The model's last-modified date is stored as the last-seen date, which every MTVertexEdit
        // later copies into its edit map.
        vm.setLastSeenDate(model.getLastModified());
        // The symbol must be assigned before getCurrentEdit runs below, because the MTVertexEdit
        // constructor reads the symbol's last-modified date.
        this.symbol = (MTSymbol) symbol;
        this.layer = (MTLayerImpl) layer;
        // With no layer given, the vertex gets a layer for its model instead of keeping a null
        // layer.
        if (this.layer == null) {
            this.layer = new MTLayerImpl(store, model.getID(), model.getType());
        }
        this.history = new MTHistoryImpl(store, "VertexEntity", this);
        vm.putString("uuid", uuid);
        // ID 0 marks an unsaved vertex. A real ID arrives through setID after MTVertexEdit.save or
        // postBulkSave.
        vm.putLong("id", 0L);
        vm.putLong("repositoryID", store.getCurrentRepository().getID());
        // fk to the model
        vm.putLong("modelID", model.getID());
        // Set default bounds at position
        Dimension size = symbol.getVariant().getDefaultSize();
        // Centres the default size on the location using integer halves: a 41x31 size at (100,100)
        // gives (80,85,41,31).
        Rectangle bounds = new Rectangle(
            location.x - (size.width / 2),
            location.y - (size.height / 2),
            size.width,
            size.height);
        vm.putRectangle("bounds", bounds);
        // Every current language starts with a label rectangle equal to the vertex bounds, which
        // matches the centred-label default set below.
        Map<Long, Rectangle> labelBounds = new HashMap<>();
        for (MTLanguage lang : getStore().getCurrentLanguages()) {
            labelBounds.put(lang.getID(), new Rectangle(bounds));
        }
        vm.putMap("labelBounds", labelBounds);
        vm.putInteger("labelColor", Color.BLACK.getRGB());
        // Explicit assignment of manual label color
        vm.putBoolean("manualLabelColor", false);
        // Fallback font for a store without a repository configuration; a configuration replaces
        // its name and size, while the style stays plain.
        Font defaultFont = new Font("Arial", Font.PLAIN, 11);
        RepositoryConfiguration config = getStore().getConfiguration();
        if (config != null) {
            defaultFont = new Font(
                config.getDefaultLabelFontName(),
                Font.PLAIN,
                config.getDefaultLabelFontSize());
        }
        boolean internationalFont = getStore().getApplicationSettings().isInternationalFont();
        // With international fonts enabled only the family becomes the Dialog logical font; the
        // style and size still come from the default font.
        vm.putString("labelFontName", internationalFont ? Font.DIALOG : defaultFont.getFamily());
        vm.putInteger("labelFontStyle", defaultFont.getStyle());
        vm.putInteger("labelFontSize", defaultFont.getSize());
        vm.putInteger("zOrder", 0);
        vm.putBoolean("breakDownSymbol", false);
        vm.putBoolean("centerLabel", true);
        vm.putBoolean("frozen", false);
        vm.putBoolean("holder", false);
        vm.putBoolean("lockedProportions", false);
        vm.putFloat("sizeRatio", 1.0F);
        vm.putBoolean("showLabel", true);
        vm.putString("border", null);
        vm.putMap("properties", new HashMap<String, Map>());
        // Copies every initial attribute into the pending edit, so the first save sends the whole
        // new vertex and not just later changes.
        getCurrentEdit().editVm.putAll(vm);
        // All labels equal the bounds here, so each ratio becomes 0.5.
        setLabelRatios();
        ((MTSymbolStoreImpl) store.getSymbolStore()).addWeakOwnerChangeListener(this);
    }

    /**
     * Creates a new MTVertexImpl from the {@code valueMap}
     *
     * @param store a store
     * @param valueMap a ValueMap containing attributes for the vertex.
     */
    MTVertexImpl(MTStoreImpl store, ValueMap valueMap, ModelType containedIn) {
        // Builds a vertex from a server value map; partial maps give a vertex without symbol,
        // layer or history.
        super(store);
        removed = false;
        vm = valueMap;
        this.containedIn = containedIn;
        // Check vertex
        if (!"VertexEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"VertexEntity\"");
        }
        // With no "border" entry, borderColor and borderStroke stay null.
        String borderStr = vm.getString("border");
        if (borderStr != null) {
            BorderParser p = new BorderParser(borderStr);
            borderColor = p.getColor();
            borderStroke = p.getStroke();
        }

        // Only full maps carry the nested symbol, layer and history data; partial maps leave those
        // fields null.
        if (valueMap.isFull()) {
            if (valueMap.containsKey("symbol")) {
                symbol = getStore().getSymbolStore().createSymbol(valueMap.getValueMap("symbol"));
            } else {
                // Without symbol data, a placeholder symbol is built from the first variant of
                // UnreadableSymbolType so that getSymbol and saving still have a symbol object.
                SymbolType type = new UnreadableSymbolType();
                symbol = getStore().getSymbolStore().createSymbol((SymbolVariant) type.getVariants().get(0), UNREADABLE_OBJECT_UUID, "");
            }
            // A missing nested layer means a layer for this vertex's model ID is created.
            ValueMap layerMap = valueMap.getValueMap("layer");
            layer = (layerMap == null)
                ? new MTLayerImpl(store, getModelID(), containedIn)
                : new MTLayerImpl(store, layerMap);
            // History is restored from the map's "path" and "edited" values.
            history = new MTHistoryImpl(store, "VertexEntity", this, valueMap.getString("path"), valueMap.getBoolean("edited"));
        }
        // Runs for partial maps too; getLabelBounds creates any missing per-language label entry
        // in vm on the way.
        setLabelRatios();
        ((MTSymbolStoreImpl) store.getSymbolStore()).addWeakOwnerChangeListener(this);
    }

    public void setModel(MTModelHeader model) {
        this.model = model;
    }

    public MTHistory getHistory() {
        return history;
    }

    /**
     * Returns vm itself, not a copy. For full maps it first refreshes the nested symbol, symbolID,
     * layer and fk_layer from the cached objects.
     */
    ValueMap toValueMap() {
        if (vm.isFull()) {
            // Only symbols implementing MTSymbolInternal can write their nested map; others leave
            // the "symbol" entry as it was.
            if (symbol instanceof MTSymbolInternal) {
                vm.putValueMap("symbol", ((MTSymbolInternal) symbol).toValueMap());
            }
            vm.putLong("symbolID", symbol.getID());
            // A background layer is stored as no layer at all, with a null nested map and a null
            // foreign key.
            vm.putValueMap("layer", layer.isBackgroundLayer() ? null : layer.toValueMap());
            // Set fk field
            vm.putLong("fk_layer", layer.isBackgroundLayer() ? null : layer.getID());
        }
        return vm;
    }

    final long getRepositoryID() {
        return vm.getLong("repositoryID");
    }

    @Override
    public final long getModelID() {
        // The model header wins over the stored key, so after setModel this returns the new
        // model's ID even though vm still holds the old one; MTVertexEdit.save writes the header's
        // ID into the edit.
        return (this.model != null) ? this.model.getID() : vm.getLong("modelID");

    }

    /**
     * Partial vertices have no symbol object, so the type is looked up in the store by the
     * "symbolType" string.
     */
    public SymbolType getType() {
        if (symbol != null) {
            return symbol.getType();
        } else {
            return getStore().getSymbolType(vm.getString("symbolType"));
        }
    }

    /**
     * Same fallback as getType, looked up with both the "symbolType" and "symbolVariant" strings.
     */
    public SymbolVariant getVariant() {
        if (symbol != null) {
            return symbol.getVariant();
        } else {
            return getStore().getSymbolVariant(vm.getString("symbolType"), vm.getString("symbolVariant"));
        }
    }

    /**
     * Equality rests only on the ID, so this vertex can equal any MTVertexHeader with the same ID,
     * whatever its class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MTVertexHeader) {
            MTVertexHeader other = (MTVertexHeader) obj;
            return this == other || equalsID(getID(), other.getID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash follows getID, which setID changes after a save, so a vertex used as a hash key
        // keeps the hash of its ID at insertion time.
        return Long.valueOf(getID()).hashCode();
    }

    /**
     * A full vertex returns itself. A partial one fetches its full map by ID and returns a new
     * instance, or null if the service returns no map.
     */
    public MTVertex expand() throws MTAccessException {
        if (vm.isFull()) {
            return this;
        }
        try {
            List<ValueMap> vmList = service(VertexService.class).getVertices(idList(getID()));
            return vmList.isEmpty() ? null : new MTVertexImpl(getStore(), vmList.get(0), containedIn);
        } catch (AccessDeniedException t) {
            // Service exceptions are wrapped into the store's exception types so callers see only
            // the MT* exceptions.
            throw new MTAccessException("Error expanding vertex with id=" + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public Rectangle getBounds() {
        // Copies the stored rectangle so callers cannot change vm through the result.
        Rectangle bounds = new Rectangle(vm.getRectangle("bounds"));
        // Assures that bounds has non-zero width and height
        if (bounds.width <= 0) {
            bounds.width = 25;
        }
        if (bounds.height <= 0) {
            bounds.height = 25;
        }
        return bounds;
    }

    @Override
    public long getID() {
        return vm.getLong("id");
    }

    public Rectangle getLabelBounds() {
        return getLabelBounds(getStore().getCurrentLanguage());
    }

    @Override
    public Rectangle getLabelBounds(MTLanguageHeader language) {
        // Fills missing entries lazily: the map and the language entry are created in vm with a
        // copy of getBounds. They are not added to the pending edit, so they are sent only when a
        // later setter writes "labelBounds".
        Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
        if (labelBounds == null) {
            labelBounds = new HashMap<>();
            vm.putMap("labelBounds", labelBounds);
        }
        if (labelBounds.get(language.getID()) == null) {
            labelBounds.put(language.getID(), getBounds());
        }
        Rectangle bounds = labelBounds.get(language.getID());
        // Returns a copy; changing it has no effect until it is passed to setLabelBounds.
        return new Rectangle(bounds);
    }


    @Override
    public Collection<MTLanguage> getLanguages() {
        return getStore().getCurrentLanguages();
    }

    @Override
    public Color getLabelColor() {
        // The colour is rebuilt from the stored packed RGB integer on every call.
        return new Color(vm.getInteger("labelColor"));
    }

    @Override
    public boolean isManualLabelColor() {
        // False after setLabelColor(null) or in a new vertex, true once an explicit colour has
        // been set.
        return vm.getBoolean("manualLabelColor");
    }

    @Override
    public Font getLabelFont() {
        String name = vm.getString("labelFontName");
        int style = vm.getInteger("labelFontStyle");
        int size = vm.getInteger("labelFontSize");
        // A new Font is created from the three stored parts on each call.
        return new Font(name, style, size);
    }

    @Override
    public long getSymbolID() {
        // Partial vertices have no symbol object, so the stored "symbolID" is returned instead.
        return symbol == null ? vm.getLong("symbolID") : symbol.getID();
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    public int getZOrder() {
        return vm.getInteger("zOrder");
    }

    public boolean isBreakdownSymbol() {
        return vm.getBoolean("breakDownSymbol");
    }

    public boolean isOwningSymbol() {
        // An absent "owner" key counts as not owning and avoids unboxing a missing value.
        if (!vm.containsKey("owner")) {
            return false;
        }
        return vm.getBoolean("owner");
    }

    @Override
    public boolean isCenterLabel() {
        return vm.getBoolean("centerLabel");
    }

    @Override
    public boolean isFrozen() {
        return vm.getBoolean("frozen");
    }

    @Override
    public boolean isHolder() {
        return vm.getBoolean("holder");
    }

    @Override
    public boolean isLockedProportions() {
        return vm.getBoolean("lockedProportions");
    }

    @Override
    public float getSizeRatio() {
        return vm.getFloat("sizeRatio");
    }

    @Override
    public boolean isShowLabel() {
        return vm.getBoolean("showLabel");
    }

    @Override
    public URL getImageURL() {
        // The stored image name is passed as is, possibly null, to the REST bridge, which builds
        // the URL.
        String urlString = vm.getString("imageName");
        return getStore().getRestBridge().getVertexImageURL(urlString);
    }

    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    @Override
    public BasicStroke getBorderStroke() {
        return borderStroke;
    }

    public void setImageURL(URL imageURL) {
        vm.assertFull();
        // A null URL stores a null image name.
        setString("imageName", imageURL == null ? null : imageURL.toExternalForm());
    }

    public void setZOrder(int zOrder) {
        vm.assertFull();
        setInteger("zOrder", zOrder);
    }

    /**
     * Acts only when the flag is first set or actually changes. It writes "owner" and
     * "updateOwner"; MTVertexEdit.save later checks "updateOwner" to fire a model change event.
     */
    public void setOwningSymbol(boolean owning) {
        vm.assertFull();
        if (!vm.containsKey("owner") || (isOwningSymbol() != owning)) {
            setBoolean("owner", owning);
            setBoolean("updateOwner", owning);
            if (owning) {
                if (symbol instanceof MTSymbolImpl) {
                    ((MTSymbolImpl) symbol).setOwnerVertexID(vm.getLong("id"));
                } else if (symbol instanceof MTCompleteSymbolImpl) {
                    ((MTCompleteSymbolImpl) symbol).setOwnerVertexID(vm.getLong("id"));
                }
            } else {
                if (symbol instanceof MTSymbolImpl) {
                    ((MTSymbolImpl) symbol).removeOwnerVertexID();
                } else if (symbol instanceof MTCompleteSymbolImpl) {
                    ((MTCompleteSymbolImpl) symbol).removeOwnerVertexID();
                }
            }
            // The owner-change event is fired only for MTSymbolImpl symbols, not for
            // MTCompleteSymbolImpl ones.
            if (symbol instanceof MTSymbolImpl) {
                ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolOwnerChange(symbol, this);
            }
        }
    }

    /**
     * Updates the owningSymbol property on the client side only.
     */
    void updateClientSideOwningSymbol(boolean owningSymbol) {
        // Writes only vm and creates no edit, so the change is never sent; it mirrors a value the
        // server already holds.
        vm.putBoolean("owner", owningSymbol);
    }

    public MTLayerHeader getLayer() {
        // Partial vertices have no layer object, hence the full-map assertion.
        vm.assertFull();
        return layer;
    }

    @Override
    public MTSymbolHeader getSymbol() {
        // Partial vertices have no symbol object, hence the full-map assertion.
        vm.assertFull();
        return symbol;
    }

    public void setSymbol(MTSymbol symbol) {
        // Besides caching the object, it stores the symbol's ID, UUID, type and variant so the
        // partial-map fallbacks in getType and getVariant agree with it.
        this.symbol = symbol;
        setLong("symbolID", symbol.getID());
        setString("symbolUUID", symbol.getUUID());
        setString("symbolType", symbol.getTypeID());
        setString("symbolVariant", symbol.getVariant().getID());
    }

    /**
     * Detaching the edit and queueing it happen under one lock, so no setter can add to an edit
     * that has already been handed to the store. Remote conflicts are reported to the handler
     * instead of being thrown.
     */
    public void queueSave(MTRemoteChangeHandler exceptionHandler) {
        synchronized (editLock) {
            MTEdit edit = prepareSave();
            edit.setExceptionHandler(exceptionHandler);
            getStore().queueEdit(edit);
        }
    }

    public void save() throws MTAccessException, MTRemoteChangeException {
        try {
            // Blocks until the store has run the edit; conflicts surface as
            // MTRemoteChangeException.
            getStore().queueAndBlockEdit(prepareSave());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving vertex: ", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setSize(Dimension size) {
        setSize(size, true);
    }

    public void setSize(Dimension size, boolean moveLabels) {
        // Keeps the current centre: a centre (100,100) and a size 41x31 give bounds (80,85,41,31).
        Point center = getCenter();
        Rectangle bounds = new Rectangle(
            center.x - (size.width / 2),
            center.y - (size.height / 2),
            size.width,
            size.height);
        setBounds(bounds, moveLabels);
    }

    public void setBounds(Rectangle bounds, boolean moveLabels) {
        // Negative x or y is clamped to 0 in the caller's own rectangle before it is stored.
        vm.assertFull();
        // Ensure x,y positive
        bounds.x = Math.max(0, bounds.x);
        bounds.y = Math.max(0, bounds.y);
        setRectangle("bounds", new Rectangle(bounds));
        // The rectangles in this map are changed in place, so vm sees the new positions at once.
        // After construction the map exists because setLabelRatios went through getLabelBounds.
        Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
        if (moveLabels) {
            if (isCenterLabel()) {
                // Update label to be in the center of the vertex
                for (Rectangle lb : labelBounds.values()) {
                    lb.x = bounds.x;
                    lb.y = bounds.y;
                    lb.width = bounds.width;
                    lb.height = bounds.height;
                }
            } else {
                // Maintain position of the label relative center
                for (Map.Entry<Long, Rectangle> langLabel : labelBounds.entrySet()) {
                    Rectangle lb = langLabel.getValue();
                    Long langID = langLabel.getKey();
                    double ratioX = labelRatioX.containsKey(langID) ? labelRatioX.get(langID) : 0.5;
                    double ratioY = labelRatioY.containsKey(langID) ? labelRatioY.get(langID) : 0.5;
                    lb.x = (int) Math.round(bounds.x - (lb.width / 2.) + bounds.width * ratioX);
                    lb.y = (int) Math.round(bounds.y - (lb.height / 2.) + bounds.height * ratioY);
                }
            }
            // The ratios stay as they were, since the labels kept their relative position; only
            // the copied map goes into the edit.
            this.setLongToRectangleMap("labelBounds", labelBounds);
        } else {
            // When labels were not moved, a centred label that no longer matches the bounds turns
            // centred mode off, which also recomputes the ratios.
            if (isCenterLabel()) {
                for (Rectangle lb : labelBounds.values()) {
                    if (!lb.equals(bounds)) {
                        setCenterLabel(false);
                        return;
                    }
                }
            }
        }
    }

    public void setBounds(Rectangle bounds) {
        this.setBounds(bounds, true);
    }

    public void setCenterLabel(boolean centerLabel) {
        vm.assertFull();
        setBoolean("centerLabel", centerLabel);
        // Turning centred mode on snaps every language's label to the vertex bounds. Turning it
        // off leaves the labels where they are. In both cases the ratios are recomputed.
        if (centerLabel) {
            Rectangle bounds = getBounds();
            Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
            for (Rectangle lb : labelBounds.values()) {
                lb.x = bounds.x;
                lb.y = bounds.y;
                lb.width = bounds.width;
                lb.height = bounds.height;
            }
            this.setLongToRectangleMap("labelBounds", labelBounds);
        }
        setLabelRatios();
    }

    public void setFrozen(boolean frozen) {
        vm.assertFull();
        setBoolean("frozen", frozen);
    }

    public void setHolder(boolean holder) {
        vm.assertFull();
        setBoolean("holder", holder);
    }

    public void setDefaultLabelBounds() {
        this.setDefaultLabelBounds(getStore().getCurrentLanguage());
    }

    public void setDefaultLabelBounds(MTLanguage language) {
        this.setDefaultLabelBounds(language, Optional.empty());
    }

    /**
     * A label is placed inside, on or around the vertex depending on the vertex size and type. The
     * result goes through setLabelBounds, so clamping and the centred-label check apply.
     */
    public void setDefaultLabelBounds(MTLanguage language, Optional<ShapeTools.Direction> forceSide) {
        vm.assertFull();
        Rectangle shapeBounds = this.getBounds();
        Rectangle labelBounds = this.getLabelBounds(language);

        // Keep the label's current side only if it sits at the default offset from that side;
        // otherwise align to the bottom
        ShapeTools.Direction alignTo = forceSide.orElse(ShapeTools.Direction.BOTTOM);

        // Detection runs only without a forced side. A side counts only at a gap of exactly 3
        // pixels and with centres aligned within one pixel, which is what this method itself
        // produces below; a centred label is always kept.
        if (!forceSide.isPresent()) {
            ShapeTools.Direction side = ShapeTools.side(shapeBounds, labelBounds);
            switch (side) {
                case TOP:
                    if (shapeBounds.y - (labelBounds.y + labelBounds.height) == 3) {
                        if (Math.abs(shapeBounds.getCenterX() - labelBounds.getCenterX()) < 1) {
                            alignTo = side;
                        }
                    }
                    break;
                case BOTTOM:
                    if (labelBounds.y - (shapeBounds.y + shapeBounds.height) == 3) {
                        if (Math.abs(shapeBounds.getCenterX() - labelBounds.getCenterX()) < 1) {
                            alignTo = side;
                        }
                    }
                    break;
                case LEFT:
                    if (shapeBounds.x - (labelBounds.x + labelBounds.width) == 3) {
                        if (Math.abs(shapeBounds.getCenterY() - labelBounds.getCenterY()) < 1) {
                            alignTo = side;
                        }
                    }
                    break;
                case RIGHT:
                    if (labelBounds.x - (shapeBounds.x + shapeBounds.width) == 3) {
                        if (Math.abs(shapeBounds.getCenterY() - labelBounds.getCenterY()) < 1) {
                            alignTo = side;
                        }
                    }
                    break;
                case CENTER:
                    alignTo = side;
                    break;
            }
        }

        // Shapes at least 65x20 get the label inside, inset by 2 on each side: (0,0,100,40)
        // becomes (2,2,96,36).
        if (shapeBounds.width >= 65 && shapeBounds.height >= 20) {
            shapeBounds.x += 2;
            shapeBounds.width -= 4;
            shapeBounds.y += 2;
            shapeBounds.height -= 4;
            this.setLabelBounds(language, shapeBounds);
        } else {
            // Text symbols use the whole shape as the label area, whatever their size.
            if (this.getType().getID().equals("TEXT")) {
                this.setLabelBounds(language, shapeBounds);
            } else {
                String text = this.getSymbol().getRawTitle(language);
                // The title is measured within a 70 by 10 starting box, with the language's
                // hyphenation tree used for line breaking.
                Rectangle newLabelBounds = new Rectangle(0, 0, 70, 10);
                HyphenationTree htree = ((MTLanguageImpl) language).getHyphenationTree();

                Dimension dim = TextPainter.calculateDimension(text, newLabelBounds,
                    this.getLabelFont(), htree);
                // Each side gets a minimum plus a 2-pixel margin and is then made even: a measured
                // 43x12 becomes 45x14 and then 46x14.
                newLabelBounds.width = Math.max(dim.width, 25) + 2;
                newLabelBounds.height = Math.max(dim.height, 10) + 2;
                // Enforce even size
                newLabelBounds.height = ((newLabelBounds.height % 2) == 0) ? newLabelBounds.height : newLabelBounds.height + 1;
                newLabelBounds.width = ((newLabelBounds.width % 2) == 0) ? newLabelBounds.width : newLabelBounds.width + 1;

                switch (alignTo) {
                    case TOP:
                        newLabelBounds.x = shapeBounds.x + Math.round(shapeBounds.width / 2.f) - Math.round(newLabelBounds.width / 2.f);
                        newLabelBounds.y = shapeBounds.y - newLabelBounds.height - 3;
                        break;

                    // Example: shape (100,100,40,30) and label 46x14 give x = 100 + 20 - 23 = 97
                    // and y = 100 + 30 + 3 = 133.
                    case BOTTOM:
                        newLabelBounds.x = shapeBounds.x + Math.round(shapeBounds.width / 2.f) - Math.round(newLabelBounds.width / 2.f);
                        newLabelBounds.y = shapeBounds.y + shapeBounds.height + 3;
                        break;
                    case LEFT:
                        newLabelBounds.x = shapeBounds.x - newLabelBounds.width - 3;
                        newLabelBounds.y = shapeBounds.y + Math.round(shapeBounds.height / 2.f) - Math.round(newLabelBounds.height / 2.f);
                        break;
                    case RIGHT:
                        newLabelBounds.x = shapeBounds.x + shapeBounds.width + 3;
                        newLabelBounds.y = shapeBounds.y + Math.round(shapeBounds.height / 2.f) - Math.round(newLabelBounds.height / 2.f);
                        break;
                    // Centres the label on the shape using float centres and rounds each
                    // coordinate once.
                    case CENTER:
                        newLabelBounds.x = Math.round((float) shapeBounds.getCenterX() - (float) newLabelBounds.width / 2.f);
                        newLabelBounds.y = Math.round((float) shapeBounds.getCenterY() - (float) newLabelBounds.height / 2.f);
                        break;
                }
                this.setLabelBounds(language, newLabelBounds);
            }
        }

        // Calculate new label positioning ratios
        this.setLabelRatios();
    }

    public void setLabelBounds(Rectangle bounds) {
        this.setLabelBounds(getStore().getCurrentLanguage(), bounds);
    }

    /**
     * Clamps the caller's rectangle in place: (-5,3,8,20) becomes (0,3,10,20). Only this
     * language's entry changes.
     */
    public void setLabelBounds(MTLanguageHeader language, Rectangle bounds) {
        vm.assertFull();
        // Ensure x,y positive
        bounds.x = Math.max(0, bounds.x);
        bounds.y = Math.max(0, bounds.y);
        // Ensure width, height >= 10
        bounds.width = Math.max(10, bounds.width);
        bounds.height = Math.max(10, bounds.height);
        Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
        labelBounds.put(language.getID(), new Rectangle(bounds));
        this.setLongToRectangleMap("labelBounds", labelBounds);
        // Compares against the corrected vertex bounds; any difference leaves centred mode.
        if (!bounds.equals(getBounds())) {
            setCenterLabel(false);
        }
        setLabelRatios();
    }

    public void setLabelColor(Color color) {
        vm.assertFull();
        // Null resets to black and marks the colour as automatic rather than chosen.
        if (color == null) {
            setInteger("labelColor", Color.BLACK.getRGB());
            setBoolean("manualLabelColor", false);
        } else {
            setInteger("labelColor", color.getRGB());
            setBoolean("manualLabelColor", true);
        }
    }

    public void setLabelFont(Font font) {
        vm.assertFull();
        // A null font is ignored and the stored font parts stay unchanged.
        if (font != null) {
            setString("labelFontName", font.getName());
            setInteger("labelFontStyle", font.getStyle());
            setInteger("labelFontSize", font.getSize());
        }
    }

    public void setLockedProportions(boolean lockedProportions) {
        vm.assertFull();
        setBoolean("lockedProportions", lockedProportions);
    }

    public void setSizeRatio(float sizeRatio) {
        vm.assertFull();
        setFloat("sizeRatio", sizeRatio);
    }

    public void setShowLabel(boolean showLabel) {
        vm.assertFull();
        setBoolean("showLabel", showLabel);
    }

    public void setBorderColor(Color color) {
        vm.assertFull();
        borderColor = color;
        // Both border parts are serialized together, so the current stroke is kept when only the
        // colour changes.
        setString("border", BorderParser.toString(borderStroke, borderColor));
    }

    public void setBorderStroke(BasicStroke stroke) {
        vm.assertFull();
        borderStroke = stroke;
        // The current colour is kept in the serialized border when only the stroke changes.
        setString("border", BorderParser.toString(borderStroke, borderColor));
    }

    @Override
    public MTColorTransformer getColorTransformer() {
        // All four stored values go to the REST bridge; the ones that do not apply are null, as
        // setColorTransformer stores them.
        return getStore().getRestBridge().getColorTransformer(
            vm.getInteger("transformRGB"),
            vm.getFloat("transformHue"),
            vm.getFloat("transformSat"),
            vm.getFloat("transformBr"));
    }

    /**
     * Only one kind of transform is kept at a time. RGB clears the three HSB values, HSB clears
     * RGB, and any other transformer or null clears all four.
     */
    public void setColorTransformer(MTColorTransformer transf) {
        if (transf instanceof MTRgbColorTransformer) {
            MTRgbColorTransformer rgbTransformer = (MTRgbColorTransformer) transf;
            Color color = rgbTransformer.getColor();
            // An RGB transformer without a colour is stored as black.
            setInteger("transformRGB", color == null ? Color.BLACK.getRGB() : color.getRGB());
            setFloat("transformHue", null);
            setFloat("transformSat", null);
            setFloat("transformBr", null);
        } else if (transf instanceof MTHsbColorTransformerImpl) {
            MTHsbColorTransformerImpl hsbTransformer = (MTHsbColorTransformerImpl) transf;
            setInteger("transformRGB", null);
            setFloat("transformHue", hsbTransformer.getHue());
            setFloat("transformSat", hsbTransformer.getSaturation());
            setFloat("transformBr", hsbTransformer.getBrightness());
        } else {
            setInteger("transformRGB", null);
            setFloat("transformHue", null);
            setFloat("transformSat", null);
            setFloat("transformBr", null);
        }
    }

    public String getProperty(String provider, String name) {
        vm.assertFull();
        // Properties are nested as provider key, then property name, then string value.
        Map<String, Map> properties = vm.getMap("properties");
        Map<String, String> map = properties.get(provider);
        if (map == null) {
            // An unknown provider gives null, just as an unknown name within a known provider
            // does.
            return null;
        }
        return map.get(name);
    }

    public Set<String> getPropertyKeys(String provider) {
        Map<String, Map> properties = vm.getMap("properties");
        Map<String, String> map = (Map<String, String>) properties.get(provider);
        if (map == null) {
            // Returns a new set in every case, so callers can change it without touching vm.
            return new HashSet<>();
        }
        return new HashSet<>(map.keySet());
    }

    public Set<String> getPropertyProviders() {
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        return new HashSet<>(properties.keySet());
    }

    public void setProperty(String provider, String name, String value) {
        // All three arguments pass through validate before the full-map check and the write.
        provider = validate(provider);
        name = validate(name);
        value = validate(value);
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        setProperty(properties, provider, name, value);
        // The same properties map object goes into both vm and the edit, with no copy as is made
        // for rectangles.
        setMap("properties", properties);
    }

    public void removeProperty(String provider, String name) {
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        // A missing provider or name is ignored, but the properties map is still written to the
        // edit.
        removeProperty(properties, provider, name);
        setMap("properties", properties);
    }

    void remove() throws MTRemoteChangeException {
        vm.assertFull();
        synchronized (editLock) {
            // The flag is set before the blocking removal, so a later prepareSave adds history
            // fields to its edit.
            removed = true;
        }
        getStore().queueAndBlockEdit(new MTRemoveVertexEdit(workspaceID(), this));
    }

    void queueRemove(MTRemoteChangeHandler exceptionHandler) {
        vm.assertFull();
        synchronized (editLock) {
            removed = true;
            // The flag and the queued removal are set under one lock, so a concurrent prepareSave
            // sees both or neither.
            MTRemoveVertexEdit edit = new MTRemoveVertexEdit(workspaceID(), this);
            edit.setExceptionHandler(exceptionHandler);
            getStore().queueEdit(edit);
        }
    }

    boolean isRemoved() {
        return removed;
    }

    /**
     * Copies all attributes into the current edit so that the vertex is
     * saved as new.
     */
    protected void treatAsNew() {
        // Copies every attribute into the pending edit so the next save sends the whole vertex, as
        // the first constructor does.
        synchronized (editLock) {
            // Copy all attributes in vm to editVM
            getCurrentEdit().getEditValueMap().putAll(vm);
        }
    }

    void setLayer(MTLayerImpl layer) {
        this.layer = layer;
        // A background layer clears the foreign key instead of storing its ID.
        setLong("fk_layer", layer.isBackgroundLayer() ? null : layer.getID());
    }

    Point getCenter() {
        Rectangle bounds = getBounds();
        // Both centre coordinates are rounded from the corrected bounds, so the width and height
        // are at least 25.
        return new Point((int) Math.round(bounds.getCenterX()),
            Math.round((int) bounds.getCenterY()));
    }

    private void setProperty(Map<String, Map> propertyMap,
        String pluginUUID, String name, String value) {
        // Creates the provider's inner map on first use.
        Map map = propertyMap.get(pluginUUID);
        if (map == null) {
            map = new HashMap();
            propertyMap.put(pluginUUID, map);
        }
        map.put(name, value);
    }

    private void removeProperty(Map<String, Map> propertyMap,
        String pluginUUID, String name) {
        Map map = propertyMap.get(pluginUUID);
        if (map != null) {
            map.remove(name);
        }
    }

    private void setID(long id) {
        // Writes vm only; the new ID reaches later edits through the MTVertexEdit constructor and
        // its save.
        vm.putLong("id", id);
    }

    private MTVertexEdit prepareSave() {
        vm.assertFull();
        // Saving is refused for a vertex from a repository other than the current one, before any
        // edit is detached.
        if (getRepositoryID() != repoID()) {
            throw new IllegalStateException("The vertex does not belong to the "
                + "current repository!");
        }
        MTVertexEdit edit;
        synchronized (editLock) {
            edit = getCurrentEdit();
            // Clearing the field detaches the edit, so setters called afterwards start a new edit
            // and are not mixed into one already queued.
            currentEdit = null;

            // For a removed vertex the edit gets every attribute plus history fields, loses
            // earlier exception handlers, and the flag is reset so only this save sees it.
            if (removed) {
                edit.getEditValueMap().putAll(vm);
                // History parameters for the removed vertex
                edit.getEditValueMap().putBoolean("saveHistory", true);
                edit.getEditValueMap().putString("path", getHistory().getPath());
                edit.getEditValueMap().putBoolean("edited", getHistory().isEdited());
                edit.exceptionHandlers.clear();
                removed = false;
            }
        }
        return edit;
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap saveMap = prepareSave().getEditValueMap();
        saveMap.putLong("symbolID", getSymbolID());
        saveMap.putLong("modelID", getModelID());
        return saveMap;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The new ID is found by UUID; with no entry for this vertex, its ID stays unchanged.
        Long newID = result.getID(getUUID());
        if (newID != null) {
            setID(newID);
        }
    }

    private void setRectangle(String key, Rectangle newValue) {
        vm.putRectangle(key, newValue);
        // Constraint: copy the rectangle since the editVm is sent later
        Rectangle clone = new Rectangle(newValue);
        getCurrentEdit().getEditValueMap().putRectangle(key, clone);
    }

    private void setLongToRectangleMap(String key, Map<Long, Rectangle> map) {
        vm.putMap("labelBounds", map);
        // Constraint: copy the map since the editVm is sent later
        Map<Long, Rectangle> clone = new HashMap<>();
        for (Map.Entry<Long, Rectangle> entry : map.entrySet()) {
            clone.put(entry.getKey(), new Rectangle(entry.getValue()));
        }

        getCurrentEdit().getEditValueMap().putMap(key, clone);
    }

    /**
     * Each typed setter writes vm for local reads and the pending edit for the next save; the edit
     * is created if none is open.
     */
    private void setBoolean(String key, Boolean value) {
        vm.putBoolean(key, value);
        getCurrentEdit().getEditValueMap().putBoolean(key, value);
    }

    private void setInteger(String key, Integer value) {
        vm.putInteger(key, value);
        getCurrentEdit().getEditValueMap().putInteger(key, value);
    }

    private void setLong(String key, Long value) {
        vm.putLong(key, value);
        getCurrentEdit().getEditValueMap().putLong(key, value);
    }

    private void setFloat(String key, Float value) {
        vm.putFloat(key, value);
        getCurrentEdit().getEditValueMap().putFloat(key, value);
    }

    private void setString(String key, String value) {
        vm.putString(key, value);
        getCurrentEdit().getEditValueMap().putString(key, value);
    }

    private void setMap(String key, Map map) {
        vm.putMap(key, map);
        getCurrentEdit().getEditValueMap().putMap(key, map);
    }

    /**
     * Creates the edit lazily under the lock, so at most one edit is open per vertex at a time.
     */
    private MTVertexEdit getCurrentEdit() {
        synchronized (editLock) {
            if (currentEdit == null) {
                currentEdit = new MTVertexEdit(this);
            }
            return currentEdit;
        }
    }

    /**
     * Ratio = (label centre - vertex origin) / vertex size. For vertex (10,20,100,50) and label
     * (40,70,60,20): x = (70 - 10) / 100 = 0.6 and y = (80 - 20) / 50 = 1.2. Only current
     * languages are covered.
     */
    private void setLabelRatios() {
        for (MTLanguage lang : this.getLanguages()) {
            double lx = this.getLabelBounds(lang).x;
            double ly = this.getLabelBounds(lang).y;
            double lw = this.getLabelBounds(lang).width;
            double lh = this.getLabelBounds(lang).height;

            double ratioX = (lx + lw / 2. - this.getBounds().x) / this.getBounds().width;
            double ratioY = (ly + lh / 2. - this.getBounds().y) / this.getBounds().height;
            labelRatioX.put(lang.getID(), ratioX);
            labelRatioY.put(lang.getID(), ratioY);
        }
    }

    /**
     * Pending changes for one or more vertices of the same model. map links each vertex to its
     * edit value map, and insertion order is kept so that save results can be matched back by
     * position.
     */
    static class MTVertexEdit implements MTEdit {
        private MTStore store;
        private MTVertexImpl vertex;
        private final ValueMap editVm;
        private Map<MTVertexImpl, ValueMap> map = new LinkedHashMap<>();
        private Set<MTRemoteChangeHandler> exceptionHandlers;

        /**
         * Seeds the edit map with identity fields and the last-seen dates. The vertex's symbol
         * must be set, because its last-modified date is read here.
         */
        public MTVertexEdit(MTVertexImpl vertex) {
            this.vertex = vertex;
            store = vertex.getStore();
            editVm = new ValueMap(ValueMap.Type.EDIT, "VertexEntity");
            editVm.putLong("id", vertex.getID());
            editVm.putString("uuid", vertex.getUUID());
            editVm.putLong("repositoryID", vertex.getRepositoryID());
            editVm.putLong("modelID", vertex.getModelID());

            if (vertex.vm.hasLastSeenDate()) {
                editVm.setLastSeenDate(vertex.vm.getLastSeenDate());
            }

            editVm.putDate("symbolLastSeenDate", vertex.symbol.getLastModified());

            map.put(vertex, editVm);
            exceptionHandlers = new HashSet<>();
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            this.exceptionHandlers.add(exceptionHandler);
        }

        /**
         * Runs when the store executes the queued edit; it sends every merged vertex in a single
         * saveVertices call.
         */
        @Override
        public void save() throws MTRemoteChangeException {
            // fk to core symbol
            editVm.putLong("symbolID", vertex.symbol.getID());

            if (vertex.model != null) {
                editVm.putLong("modelID", vertex.model.getID());
            }

            // Must set fk to layers prior to saving the vertices
            for (Map.Entry<MTVertexImpl, ValueMap> entry : map.entrySet()) {
                ValueMap aVM = entry.getValue();
                MTVertexImpl v = entry.getKey();
                Long currentLayerID = aVM.getLong("fk_layer");
                // Only an explicit 0 is replaced with the layer's current ID, as in a layer that
                // had not been saved yet; null, meaning the background layer, is left as is.
                if ((currentLayerID != null) && (currentLayerID.longValue() == 0) && v.layer != null) {
                    aVM.putLong("fk_layer", v.layer.getID());
                }
            }

            // IDs and symbol IDs are read again at send time, because earlier saves may have
            // assigned them after this edit was built.
            for (Map.Entry<MTVertexImpl, ValueMap> entry : this.map.entrySet()) {
                entry.getValue().putLong("id", entry.getKey().getID());
                entry.getValue().putLong("symbolID", entry.getKey().getSymbol().getID());
            }

            List<ValueMap> vertexMaps = new ArrayList<>(map.values());

            try {
                // Results are matched to vertices by position, so the call must return one entry
                // per sent map in the same order.
                Iterator<MTVertexImpl> it = map.keySet().iterator();

                vertex.service(VertexService.class).saveVertices(vertexMaps, store.getCurrentWorkspace().getID()).forEach(entry -> {
                    MTVertexImpl v = it.next();
                    v.setID(entry.getKey());
                    // Each result gives the vertex's new ID and its owner flag as the server now
                    // holds them.
                    v.vm.putBoolean("owner", entry.getValue());
                });
                // Vertex owners are now updated on the server side, if any. We update the
                // client side with feedback from the save request.

                for (Map.Entry<MTVertexImpl, ValueMap> entry : this.map.entrySet()) {
                    // A model change event is fired only for complete vertices whose edit carried
                    // "updateOwner", as set by setOwningSymbol; the flag is then removed from vm.
                    if (entry.getKey() instanceof MTCompleteVertex) {
                        // Fire vertex model change
                        if (entry.getValue().containsKey("updateOwner") != false) {
                            entry.getKey().vm.remove("updateOwner");
                            MTCompleteVertex v = (MTCompleteVertex) entry.getKey();
                            ((MTModelStoreImpl) store.getModelStore()).fireModelChanged(v.getModel(),
                                new ModelChangeEventImpl(5, v));
                        }
                    }
                }
            } catch (LockException ex) {
                handleException(ex);
            } catch (OutOfDateException ex) {
                handleException(ex);
            }
        }

        @Override
        public ValueMap getEditValueMap() {
            return editVm;
        }

        @Override
        public boolean merge(MTEdit o) {
            // Only vertex edits for the same model ID are merged. For a vertex in both edits, the
            // later values overwrite the earlier ones, and all exception handlers are pooled.
            if (o instanceof MTVertexEdit) {
                MTVertexEdit other = (MTVertexEdit) o;
                if (!Objects.equals(other.editVm.getLong("modelID"), this.editVm.getLong("modelID"))) {
                    return false;
                }
                for (Map.Entry<MTVertexImpl, ValueMap> entry : other.map.entrySet()) {
                    MTVertexImpl v = entry.getKey();
                    ValueMap oldValueMap = this.map.get(v);
                    ValueMap newValueMap = entry.getValue();
                    this.exceptionHandlers.addAll(other.exceptionHandlers);
                    if (oldValueMap == null) {
                        map.put(v, newValueMap);
                    } else {
                        oldValueMap.putAll(newValueMap);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Without handlers the conflict is thrown to the caller of save; otherwise every handler
         * receives the same exception object.
         */
        private void handleException(LockException ex) throws MTRemoteChangeException {
            String objectName = ex.getObjectName(store.getCurrentLanguage().getID());
            MTRemoteChangeException remoteException = new MTRemoteChangeException(
                1, ex.getUserID(), ex.getUserFullName(),
                objectName, ex.getId(), ex.isModel()
            );
            if (exceptionHandlers.isEmpty()) {
                throw remoteException;
            } else {
                for (MTRemoteChangeHandler exceptionHandler : exceptionHandlers) {
                    exceptionHandler.remoteChangeException(remoteException);
                }
            }
        }

        /**
         * Handled like a lock conflict, but the MTRemoteChangeException is built with 0 instead of
         * 1.
         */
        private void handleException(OutOfDateException ex) throws MTRemoteChangeException {
            String objectName = ex.getObjectName(store.getCurrentLanguage().getID());

            MTRemoteChangeException remoteException = new MTRemoteChangeException(
                0, ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel()
            );
            if (exceptionHandlers.isEmpty()) {
                throw remoteException;
            } else {
                for (MTRemoteChangeHandler exceptionHandler : exceptionHandlers) {
                    exceptionHandler.remoteChangeException(remoteException);
                }
            }
        }
    }

    /**
     * Removal edit for one or more vertices; merging adds vertex sets, so one call removes all of
     * them.
     */
    static class MTRemoveVertexEdit implements MTEdit {
        private MTStore store;
        private long workspaceId;
        private MTVertexImpl vertex;
        private Set<MTVertexImpl> vertices = new HashSet<>();
        private Set<MTRemoteChangeHandler> exceptionHandlers;

        public MTRemoveVertexEdit(long workspaceId, MTVertexImpl vertex) {
            store = vertex.getStore();
            this.workspaceId = workspaceId;
            this.vertex = vertex;
            this.vertices.add(vertex);
            exceptionHandlers = new HashSet<>();
            // The symbol's owner reference is dropped when the edit is built, not when the removal
            // is sent.
            if (vertex.isOwningSymbol() && vertex.symbol instanceof MTSymbolInternal) {
                // Release the symbol's reference to its owning vertex
                ((MTSymbolInternal) vertex.symbol).removeOwnerVertexID();
            }
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            this.exceptionHandlers.add(exceptionHandler);
        }

        @Override
        public void save() {
            try {
                List<Long> idList = new ArrayList<>();
                // IDs are collected from every merged vertex; the workspace ID is the one this
                // edit was built with.
                for (MTVertex v : vertices) {
                    idList.add(v.getID());
                }
                vertex.service(VertexService.class).removeVertices(workspaceId, idList);

            } catch (LockException ex) {
                handleException(ex);
            } catch (OutOfDateException ex) {
                handleException(ex);
            }
        }

        @Override
        public boolean merge(MTEdit o) {
            // Any removal edit is merged; only the vertex sets and the exception handlers are
            // combined.
            if (o instanceof MTRemoveVertexEdit) {
                MTRemoveVertexEdit other = (MTRemoveVertexEdit) o;
                exceptionHandlers.addAll(other.exceptionHandlers);
                vertices.addAll(other.vertices);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public ValueMap getEditValueMap() {
            // A removal sends only IDs, so it has no value map to give.
            return null;
        }

        /**
         * save declares no checked exceptions, so without handlers the conflict is wrapped in a
         * RuntimeException. With handlers, each one gets its own new MTRemoteChangeException.
         */
        private void handleException(LockException ex) {
            if (exceptionHandlers.isEmpty()) {
                throw new RuntimeException(ex);
            } else {
                for (MTRemoteChangeHandler exceptionHandler : exceptionHandlers) {
                    String objectName = ex.getObjectName(store.getCurrentLanguage().getID());

                    exceptionHandler.remoteChangeException(
                        new MTRemoteChangeException(1, ex.getUserID(),
                            ex.getUserFullName(), objectName, ex.getId(), ex.isModel()));
                }
            }
        }

        /**
         * Same handling as for lock conflicts, with 0 passed instead of 1 when each exception is
         * built.
         */
        private void handleException(OutOfDateException ex) {
            if (exceptionHandlers.isEmpty()) {
                throw new RuntimeException(ex);
            } else {
                for (MTRemoteChangeHandler exceptionHandler : exceptionHandlers) {
                    String objectName = ex.getObjectName(store.getCurrentLanguage().getID());

                    exceptionHandler.remoteChangeException(
                        new MTRemoteChangeException(0, ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel()));
                }
            }
        }
    }
}
