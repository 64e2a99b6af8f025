/*
 * Checks type lookup in MTStoreImpl after a stubbed model extension has registered one symbol
 * type, process, with one variant, round. Known IDs return the registered objects. Unknown type
 * IDs fall back to the Unknown*Type classes, and an unknown variant still yields a variant that
 * carries the requested ID. The same fixture's service map supplies the REST bridge and the
 * rich-text attribute data type. Edge routers are added to and removed from the store's router
 * lookup.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.store.bridge.StoreRestBridge;
import se.pelrabex.mt.store.connection.StoreFixture;
import se.pelrabex.mt.store.types.UnknownEdgeType;
import se.pelrabex.mt.store.types.UnknownModelType;
import se.pelrabex.mt.store.types.UnknownSymbolType;

/** Types from model extensions with unknown-type fallbacks, edge routers, REST bridge, rich-text data type. */
class TypeRegistryTest {

    @Test
    void resolvesTypesRoutersAndStoredValues() {
        // No connection is opened in this test; only the store and the services the fixture
        // registered are used.
        StoreFixture fixture = new StoreFixture("admin", "admin", 0);
        MTStoreImpl store = fixture.store;
        SymbolVariant round = StoreFixture.stub(SymbolVariant.class, "getID", "round");
        SymbolType process = StoreFixture.stub(SymbolType.class, "getID", "process", "getVariants", List.of(round));
        store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getSymbolTypes", List.of(process)));

        assertSame(process, store.getSymbolType("process"));
        assertSame(round, store.getSymbolVariant("process", "round"));
        assertTrue(store.getSymbolType("gone") instanceof UnknownSymbolType);
        assertEquals("gone", store.getSymbolVariant("gone", "gone").getID());
        // An unknown variant of a known type still gets a variant object with the requested ID,
        // not the registered round.
        assertEquals("square", store.getSymbolVariant("process", "square").getID());
        assertTrue(store.getModelType("flow") instanceof UnknownModelType);
        assertTrue(store.getEdgeType("link") instanceof UnknownEdgeType);

        StoreRestBridge bridge = (StoreRestBridge) fixture.services.get(StoreRestBridge.class.getName());
        // A null variant ID through the bridge resolves to the type's only variant, round.
        assertSame(round, bridge.getSymbolVariant("process", null));
        // The bridge picks the transformer from the arguments given. An RGB value alone gives an
        // RGB transformer holding that colour, and hue, saturation and brightness together give an
        // HSB one. A hue whose saturation and brightness are null gives null.
        assertEquals(Color.RED, ((MTRgbColorTransformer) bridge.getColorTransformer(Color.RED.getRGB(), null, null, null)).getColor());
        assertEquals(0.5f, ((MTHsbColorTransformer) bridge.getColorTransformer(null, 0.5f, 0.2f, 0.1f)).getHue());
        assertNull(bridge.getColorTransformer(null, 0.5f, null, null));

        EdgeRouter router = StoreFixture.stub(EdgeRouter.class);
        store.addEdgeRouter(router);
        // Routers are keyed by RouterLookup.idOf, so removing the same router object clears its
        // key.
        assertSame(router, store.getRouterLookup().get(RouterLookup.idOf(router)));
        store.removeEdgeRouter(router);
        assertNull(store.getRouterLookup().get(RouterLookup.idOf(router)));

        AttributeDataType richText = (AttributeDataType) fixture.services.get(AttributeDataType.class.getName());
        assertEquals("se.pelrabex.rich.text", richText.getID());
        assertEquals("Rich text", richText.getName(Locale.ENGLISH));
    }
}
