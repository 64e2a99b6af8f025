package se.pelrabex.mt.store;

import java.util.Date;

import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.mt.server.ValueMap;

/**
 * A publication ("PublicationEntity"): publish data (plugin data) of a workspace, published at a
 * date under a base URL.
 */
public class MTPublicationImpl extends AbstractMTImpl implements MTPublication {

    private final ValueMap vm;

    MTPublicationImpl(MTStoreImpl store, long pluginDataID, long snapshotID, Date date, String baseUrl) {
        super(store);
        vm = new ValueMap(ValueMap.Type.FULL, "PublicationEntity");
        vm.putLong("id", 0L);
        vm.putLong("pluginDataID", pluginDataID);
        vm.putLong("snapshotID", snapshotID);
        vm.putDate("date", date);
        vm.putString("baseUrl", baseUrl);
    }

    MTPublicationImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }
}
